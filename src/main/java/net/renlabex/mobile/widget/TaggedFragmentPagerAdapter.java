package net.renlabex.mobile.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * FragmentPagerAdapter that remembers the tag of the fragment shown at each position, so the
 * page's fragment can be found again with findFragmentAt. Subclasses build pages in createItem.
 * A data set change drops the pages, so a changed tab set is built anew.
 */
public abstract class TaggedFragmentPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    private final SparseArray<String> tags = new SparseArray<>();
    private boolean changing;

    public TaggedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    public abstract Fragment createItem(int position);

    @Override
    public final Fragment getItem(int position) {
        return createItem(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        tags.put(position, fragment.getTag());
        return fragment;
    }

    public Fragment findFragmentAt(int position) {
        String tag = tags.get(position);
        return tag == null ? null : fragmentManager.findFragmentByTag(tag);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (!changing) {
            super.destroyItem(container, position, object);
            return;
        }
        // The page set changed: the old fragment goes, so its position gets a new one.
        fragmentManager.beginTransaction().remove((Fragment) object).commitNowAllowingStateLoss();
        tags.remove(position);
    }

    @Override
    public void notifyDataSetChanged() {
        changing = true;
        super.notifyDataSetChanged();
        changing = false;
    }
}

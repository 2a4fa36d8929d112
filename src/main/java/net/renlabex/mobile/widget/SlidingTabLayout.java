/*
 * Shows one tab view per page of a ViewPager's adapter in a horizontally scrolling row, and keeps
 * that row in step with the pager. setViewPager hooks an internal page listener and an adapter
 * observer, then populateTabStrip inflates the tabs. After that, page scrolls update the
 * TabStrip's selectedPosition and selectionOffset, which its onDraw turns into the indicator bar.
 * Page selections re-inflate the tabs so that only the current one uses its selected layout. Tab
 * clicks and page events are passed on to the optional listeners the owner sets.
 */
package net.renlabex.mobile.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Tab strip for a ViewPager. Each tab is a view inflated from the TabSpec given for its position:
 * the selected tab from selectedLayout, the others from unselectedLayout. A bar in the colour the
 * TabColorizer gives marks the selected tab and follows the pager while it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Asked on every draw with the selected position; the bar is painted in the colour it returns.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    public interface OnTabClickListener {
        void onTabClicked(int position);
    }

    /**
     * Layout resource ids for one position. A tab switches layout by being inflated again, not by
     * changing view state.
     */
    public static class TabSpec {
        public int selectedLayout;
        public int unselectedLayout;
    }

    private final TabStrip tabStrip;
    /**
     * Keyed by adapter position. createTabView reads an entry for every tab, so each position
     * needs one before the strip is populated or the adapter changes.
     */
    private final SparseArray<TabSpec> customTabs = new SparseArray<>();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabClickListener tabClickListener;
    /**
     * Read when tabs are created and when measuring, so it only reaches tabs inflated after it is
     * set.
     */
    private boolean distributeEvenly;

    /**
     * Any adapter data change rebuilds the whole row, dropping the old tab views and their click
     * listeners.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabStrip();
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the visible width when its tabs are narrower, so weighted tabs
        // have room to share.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the normal pass, the strip is measured again at exactly this view's width and at
        // its own measured height. Together with the zero-width, weight-1 tab params, this splits
        // the width equally: three tabs in 360 px get 120 px each.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Evenly distributed tabs share the visible width instead of scrolling.
        if (distributeEvenly && tabStrip.getMeasuredWidth() != getMeasuredWidth())
            tabStrip.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(tabStrip.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnTabClickedListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    /**
     * Colours repeat by position: with three colours, position 4 takes colors[4 % 3], which is
     * colors[1].
     */
    public void setSelectedIndicatorColors(final int... colors) {
        tabStrip.colorizer = new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return colors[position % colors.length];
            }
        };
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void clearCustomTabs() {
        customTabs.clear();
    }

    public void setCustomTab(int position, TabSpec spec) {
        customTabs.put(position, spec);
    }

    /**
     * The pager must already have its adapter, since the observer is registered on it here; tabs
     * are built at once around its current page.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalPageChangeListener());
        viewPager.getAdapter().registerDataSetObserver(adapterObserver);
        populateTabStrip();
    }

    /**
     * Rebuilds every tab from scratch, marking the pager's current item as selected and putting
     * the bar at rest under it with no offset.
     */
    private void populateTabStrip() {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int selected = viewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++)
            tabStrip.addView(createTabView(i, i == selected));
        tabStrip.selectedPosition = selected;
        tabStrip.selectionOffset = 0f;
    }

    private View createTabView(final int position, boolean selected) {
        TabSpec spec = customTabs.get(position);
        View tab = LayoutInflater.from(getContext()).inflate(
                selected ? spec.selectedLayout : spec.unselectedLayout, tabStrip, false);
        if (distributeEvenly)
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first, so it can still compare with the current page.
                if (tabClickListener != null)
                    tabClickListener.onTabClicked(position);
                // A page change reaches onPageSelected through the internal listener, which swaps
                // the tab layouts and moves the bar.
                viewPager.setCurrentItem(position);
            }
        });
        return tab;
    }

    private void selectTab(int position) {
        // While its adapter changes the pager selects a page before the strip has the new tabs.
        if (tabStrip.getChildCount() != viewPager.getAdapter().getCount()) {
            populateTabStrip();
            return;
        }
        // Each tab is replaced at the same index, so the row keeps its order while only the new
        // position gets its selected layout.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.removeViewAt(i);
            tabStrip.addView(createTabView(i, i == position), i);
        }
    }

    /**
     * The tab's left edge plus the scrolled fraction of its width becomes the scroll position. For
     * example, left 200, width 100 and offset 0.25 give scrollX 225.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null)
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
    }

    /**
     * Installed by setViewPager; it updates the strip first and then forwards each event to
     * pageChangeListener.
     */
    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a drag, position is the left page and positionOffset the fraction moved
            // towards the next one; onDraw blends the bar between their tabs.
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null)
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // The tabs are swapped first, then the bar is parked with zero offset under the new
            // page.
            selectTab(position);
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = 0f;
            tabStrip.invalidate();
            scrollToTab(position, 0f);
            if (pageChangeListener != null)
                pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null)
                pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Row holding the tab views; it draws the indicator bar under the selected tab.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        TabColorizer colorizer;
        int selectedPosition;
        float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless told otherwise; the bar is drawn there.
            setWillNotDraw(false);
            // Three density-independent pixels: at density 2.0 the bar is 6 px tall.
            indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // After a rebuild with fewer pages, selectedPosition can lie past the last child;
            // getChildAt then gives null and no bar is drawn.
            View tab = getChildAt(selectedPosition);
            if (tab == null || colorizer == null)
                return;
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Blends the edges linearly. Current tab 0–100, next tab 100–250 and offset 0.5
                // give a bar from 50 to 175.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(colorizer.getIndicatorColor(selectedPosition));
            // The bar fills the bottom indicatorHeight pixels of the strip.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}

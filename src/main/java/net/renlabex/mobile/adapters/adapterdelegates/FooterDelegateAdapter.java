/*
 * Renders the list footer row and lets callers toggle three parts of it: the whole footer block, a
 * spinner and the goToHeaven text. Each toggle stores the wanted state in a field and, if a holder
 * already exists, applies it at once. onCreateViewHolder reads the same fields, so toggles called
 * before the row is first created still take effect. A click on the inner root view is forwarded
 * to fragment.onFooterClicked().
 */
package net.renlabex.mobile.adapters.adapterdelegates;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.renlabex.mobile.R;
import net.renlabex.mobile.adapters.AbsAdapterDelegate;

public class FooterDelegateAdapter<T> extends AbsAdapterDelegate<T> {

    private static final String TAG = "FooterDelegateAdapter";

    /**
     * Wanted visibility flags. All of them start false, so a newly created footer shows none of
     * the three parts until a toggle method sets them.
     */
    private boolean spinnerEnabled;

    private boolean wholeFooterEnabled;

    private boolean goToHeavenEnabled;

    /**
     * Only the most recently created holder is kept, and the toggle methods update that one holder
     * alone.
     */
    private FooterViewHolder footerViewHolder;

    public FooterDelegateAdapter(FragmentActivity activity, int viewType) {
        super(activity, viewType);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        final FooterViewHolder holder = new FooterViewHolder(
                getActivity().getLayoutInflater().inflate(R.layout.fragment_end_shouts, parent, false));
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Footer pressed");
                fragment.onFooterClicked();
            }
        });
        // The holder is stored before its visibilities are set, so any toggle called from now on
        // reaches this holder.
        this.footerViewHolder = holder;
        holder.wholeFooter.setVisibility(this.wholeFooterEnabled ? View.VISIBLE : View.GONE);
        holder.goToHeaven.setVisibility(this.goToHeavenEnabled ? View.VISIBLE : View.GONE);
        holder.spinner.setVisibility(this.spinnerEnabled ? View.VISIBLE : View.GONE);
        return holder;
    }

    @Override
    public boolean isSpecialType() {
        return true;
    }


    public void disableFooter() {
        this.wholeFooterEnabled = false;
        if (this.footerViewHolder != null) {
            this.footerViewHolder.wholeFooter.setVisibility(View.GONE);
        }
    }

    public void enableFooter() {
        this.wholeFooterEnabled = true;
        if (this.footerViewHolder != null) {
            this.footerViewHolder.wholeFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The field keeps the value even with no holder yet, so onCreateViewHolder can apply it later.
     */
    public void enableSpinner(boolean enable) {
        this.spinnerEnabled = enable;
        if (this.footerViewHolder != null) {
            this.footerViewHolder.spinner.setVisibility(this.spinnerEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public void enableGoToHeaven(boolean enable) {
        this.goToHeavenEnabled = enable;
        if (this.footerViewHolder != null) {
            this.footerViewHolder.goToHeaven.setVisibility(this.goToHeavenEnabled ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Looks up the four child views by id inside the inflated layout. The click listener goes on
     * the R.id.root child, not on the item view passed to super.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View spinner;
        public TextView goToHeaven;
        public View wholeFooter;

        public FooterViewHolder(View root) {
            super(root);
            this.root = root.findViewById(R.id.root);
            this.spinner = root.findViewById(R.id.progressBar);
            this.goToHeaven = (TextView) root.findViewById(R.id.footer_heaven);
            this.wholeFooter = root.findViewById(R.id.list_footer_layout);
        }

    }
}

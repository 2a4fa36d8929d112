package net.renlabex.mobile.adapters.adapterdelegates.shouts;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.db.dto.AbstractShout;

/**
 * Este delegado crea un view vacío en el lugar de un anuncio.
 *
 * @param <T> El tipo del item en la lista del Recycler View.
 */
public class EmptyAdsShoutAdapterDelegate<T extends AbstractShout> extends AbsShoutsAdapterDelegate<T> {


    public static final String TAG = "AdsDelegateAdapter";

    /**
     * Contructor del delegate.
     *
     * @param activity     La activity desde la cual es usada.
     * @param layoutResId  Id del recurso del Layout.
     */
    public EmptyAdsShoutAdapterDelegate(FragmentActivity activity, int layoutResId) {
        // Built without an ads manager, since this delegate never shows an ad.
        super(activity, layoutResId);
    }

    /**
     * Crea un nuevo ViewHolder del tipo que sea necesario.
     *
     * @param parent El ViewGroup padre en el cual se adjuntara este layout.
     * @return ViewHolder que representa el view
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Every call inflates a fresh, separate empty-ad view.
        return getEmptyAdViewHolder();
    }

    /**
     * @return ViewHolder con el layout de anuncio vacío.
     */
    private EmptyAdViewHolder getEmptyAdViewHolder() {

        LayoutInflater inflatter = getActivity().getLayoutInflater();
        // Inflated with no parent, so layout_ attributes on the layout's root element are not
        // applied.
        View noAdView = inflatter.inflate(R.layout.shout_empty_ad_view, null);

        return new EmptyAdViewHolder(noAdView);
    }

    /**
     * ViewHolder del delegado.
     */
    public class EmptyAdViewHolder extends RecyclerView.ViewHolder {

        public EmptyAdViewHolder(View itemView) {
            super(itemView);
        }
    }
}

package net.renlabex.mobile.adapters.adapterdelegates.shouts;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.db.dto.AbstractShout;

/**
 * Este delegate crea un view con espacio para un Facebook Native Ad.
 * Tiene como función aplicar un Ad encima de este layout.
 *
 * @param <T> El tipo del item en la lista del Recycler View que tenga mas de un tipo de view.
 */
public class AdsShoutAdapterDelegate<T extends AbstractShout> extends AbsShoutsAdapterDelegate<T> {


    public static final String TAG = "AdsDelegateAdapter";

    private FragmentActivity activity;
    private NativeAd nativeAd;
    private List<NativeAd> nativeAds;
    /**
     * Only one field shared by every holder this delegate creates. onBindViewHolder sets it to the
     * bound holder's layout, and showNativeAd fills whatever it holds at bind time.
     */
    private LinearLayout adView;

    /**
     * Contructor del delegate.
     *
     * @param activity     La activity desde la cual es usada.
     * @param layoutResId  Id del recurso del Layout.
     * @param adsManager   Gestor de los anunciones native.
     * @param nativeAdList Ads ya inicializados.
     */
    public AdsShoutAdapterDelegate(FragmentActivity activity, int layoutResId, NativeAdsManager adsManager, List<NativeAd> nativeAdList) {
        super(activity, layoutResId, adsManager);
        this.activity = activity;
        this.nativeAds = nativeAdList;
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
        LayoutInflater inflatter = getActivity().getLayoutInflater();
        adView = (LinearLayout) inflatter.inflate(R.layout.fb_ad_view, parent, false);
        return new AdViewHolder(adView);
    }

    /**
     * Súper sobrecarga el render del ViewHolder para incluir el pintado del Ad
     * sobre el layout.
     *
     * @param item     El objeto del dato en la posición especificada.
     * @param position La posicion en el recycler view.
     * @param viewHolder  El ViewHolder que debe ser actualizado.
     */
    @Override
    public void onBindViewHolder(@NonNull T item,int position, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.onBindViewHolder(item, position,viewHolder);

        // The base bind runs first, then the ad content is drawn into the layout.
        adView = (LinearLayout) viewHolder.itemView;
        showNativeAd(position);
    }

    /**
     * Instancia uno de los anuncios.
     *
     * @param position La posicion para saber cual usar en la lista de Ads nativos ya generados.
     */
    private void showNativeAd(int position) {
        Log.d("showNativeAd", "position: " + position);

        // Picks an index into nativeAds from the list position. Positions 0, 1 and 3 to 8 use
        // index 1, and position 2 uses index 0.
        int number = 1;

        /*
            Esta linea realiza la siguiente pregunta: Cual es el numero 1 clickeable que voy a otorgar
         */
        if (position == 2){
            number = 0;
        }

        /*
            Esta linea realiza la siguiente prengta: Cuantas veces se repite el mostrar un espacio
         */
        if (position >= 9){
            number =  position / 9;
        }

        /*
            Con esto me aseguro que no pueda pedir un indice muy grande del arreglo.
         */
        if (number >= nativeAds.size()){
            number =  nativeAds.size() - 1;
        }

        /*
            En base al calculo de tres encimas, sabemos cual ad remplaza la posición 1 y que espaciado tiene si tiene mas de 1.
         */
        nativeAd = nativeAds.get(number);

        Log.d("showNativeAd", "number: " + number);

        // Fills the shared adView, which holds the layout of the holder passed to onBindViewHolder.
        inflateAd(nativeAd, adView);
    }

    /**
     * Este metodo es el que junta le Ad para inflar el layout con todos los datos.
     *
     * @param nativeAd El Native Ad generado por NativeAdsManager.
     * @param adView   El layout que contiene el espacio para el Ad.
     */
    private void inflateAd(NativeAd nativeAd, View adView) {

        View nativeAdLayout = adView.findViewById(R.id.native_ad_unit);
        ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

        // Create native UI using the ad metadata.

        Log.e("showNativeAd", "nativeAdTitle: " + (nativeAdTitle == null));
        Log.e("showNativeAd", "nativeAd: " + (nativeAd == null));

        if (nativeAd == null) {
            nativeAdLayout.setVisibility(View.GONE);
        } else {
            try {
                nativeAdLayout.setVisibility(View.VISIBLE);

                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdBody.setText(nativeAd.getAdBody());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());


                nativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

                // Download and display the cover image.
                nativeAdMedia.setNativeAd(nativeAd);

                LinearLayout adChoicesContainer = (LinearLayout) adView.findViewById(R.id.ad_choices_container);

                // A new AdChoicesView replaces the previous one each time this runs.
                AdChoicesView adChoicesView = new AdChoicesView(activity, nativeAd, true);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adChoicesView);

                // Register the Title and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);

                // Only the title and the call-to-action button are registered as clickable, and
                // adView is the view tracked for the ad.
                nativeAd.registerViewForInteraction(adView, clickableViews);
            }
            catch (Exception ignored)
            {
                nativeAdLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ViewHolder del delegate que contiene el layout del Ad.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder{

        public AdViewHolder(View itemView)
        {
            super(itemView);

        }
    }
}

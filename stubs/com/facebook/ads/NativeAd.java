// Stand-in for Facebook Audience Network's NativeAd (an ad service): a plain placeholder ad with
// fixed texts and a grey image; a click on a registered view is only logged.
package com.facebook.ads;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd {
    private final int number;

    public static class Image {
    }

    NativeAd(int number) {
        this.number = number;
    }

    public String getAdTitle() {
        return "Anuncio " + number;
    }

    public String getAdSocialContext() {
        return "Patrocinado";
    }

    public String getAdBody() {
        return "Texto del anuncio de ejemplo " + number + ".";
    }

    public String getAdCallToAction() {
        return "Más información";
    }

    public Image getAdIcon() {
        return new Image();
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
    }

    public void registerViewForInteraction(View adView, List<View> clickableViews) {
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("NativeAd", "clicked: " + getAdTitle());
                }
            });
        }
    }
}

// Stand-in for Facebook Audience Network's AdChoicesView (an ad service): a small label that marks
// the placeholder ad as an ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setText("Publicidad");
    }
}

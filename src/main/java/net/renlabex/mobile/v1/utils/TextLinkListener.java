package net.renlabex.mobile.v1.utils;

import android.view.View;

/**
 * The clicked view is passed as a plain View together with the link that was tapped.
 */
public interface TextLinkListener {
	// to handle default TextView links click events
    public void onTextLinkClick(View textView, String clickedLink);

}

/*
 * Tells a listener when the back key is released while the input method is showing, and passes
 * along the field's current text.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackEventEditText extends EditText {

	private BackPressListener imeBackListener;

	public BackEventEditText(Context context) {
		super(context);
	}


	public BackEventEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BackEventEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only the ACTION_UP of KEYCODE_BACK notifies, so one back press reports once. The event is
	 * then handed to dispatchKeyEvent, and that call's result is returned.
	 */
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (imeBackListener != null) {
				imeBackListener.onBackPressed(this, getText().toString());
			}
		}
		return super.dispatchKeyEvent(event);
	}

    /**
     * Sets the listener notified when back is released while the IME is shown
     * @param listener, BackPressListener
     */
	public void setOnEditTextImeBackListener(BackPressListener listener) {
		// Replaces any earlier listener; passing null stops notifications.
		imeBackListener = listener;
	}

}

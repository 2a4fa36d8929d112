/*
 * Wraps a ProgressDialog that shows a default message when none is set and cannot be closed by
 * touching outside it. show does nothing while the dialog is already visible. hide resets the
 * message to null so the next show uses the default again.
 */
package net.renlabex.mobile;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingIndicator {

	private ProgressDialog dialog;

	private String message;
	
	private boolean cancelable = false;

	public LoadingIndicator(Context context) {
		this.dialog = new ProgressDialog(context);
	}

	public void show() {
		if (!this.dialog.isShowing()) {
			if (this.message == null) {
				this.dialog.setMessage("Por favor espere...");
			} else {
				this.dialog.setMessage(this.message);
			}
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.setCancelable(cancelable);
			this.dialog.show();
		}
	}

	public void showProgress() {
		show();
	}

	public void hide() {
		try {
			this.message = null;
			this.dialog.dismiss();
		} 
		catch (Exception ex) {}
	}
}

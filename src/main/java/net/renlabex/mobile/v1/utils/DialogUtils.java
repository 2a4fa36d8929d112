/*
 * Builds AlertDialogs titled with the app name, with either one accept button or accept and cancel
 * buttons. The show methods build through the create methods and display the dialog immediately,
 * while the create methods return an unshown dialog that the caller can adjust further. Button
 * labels and the default title are resolved through App.getInstance(), while message resource ids
 * are resolved with the context passed in.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;

public class DialogUtils {

    /**
     * Does nothing, so pressing the button only dismisses the dialog.
     */
    public static DialogInterface.OnClickListener NO_OP_LISTENER = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * id is a string resource for the message; the button label comes from R.string.msg_accept.
     */
    public static void showMessage(Context context, int id) {
        showMessageWithListener(context, id, NO_OP_LISTENER);
    }

    public static void showMessageText(Context context, String text){
        showMessageTextWithListener(context, text, NO_OP_LISTENER);
    }

    public static void showMessageWithListener(Context context, int id, DialogInterface.OnClickListener listener) {
        createAcceptDialog(context, R.string.msg_accept, context.getString(id), listener).show();
    }

    public static void showMessageTextWithListener(Context context, String text, DialogInterface.OnClickListener listener){
        createAcceptDialog(context, R.string.msg_accept, text, listener).show();
    }

    /**
     * Sets the app-name title and the message only; no buttons are added here.
     */
    public static AlertDialog createAlertDialog(Context context, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(App.getInstance().getString(R.string.app_name));
        dialog.setMessage(message);

        return dialog;
    }

    /**
     * The accept label goes on the positive button, wired to listener.
     */
    public static AlertDialog createAcceptDialog(Context context, int acceptStringId, String message, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = createAlertDialog(context, message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, App.getInstance().getString(acceptStringId), listener);
        return dialog;
    }

    /**
     * The title resource replaces the app-name title set by createAlertDialog; the positive button
     * gets okStringId and the negative button gets cancelStringId.
     */
    public static AlertDialog createTitledTwoButtonDialog(Context context, int title, int okStringId, int cancelStringId, int id, DialogInterface.OnClickListener listenerPositiveButton, DialogInterface.OnClickListener listenerNegativeButton) {
        AlertDialog dialog = createAcceptDialog(context, okStringId, context.getString(id), listenerPositiveButton);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, App.getInstance().getString(cancelStringId), listenerNegativeButton);
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * Same as the titled variant but keeps the app-name title.
     */
    public static AlertDialog createTwoButtonDialog(Context context, int okStringId, int cancelStringId, int id, DialogInterface.OnClickListener listenerPositiveButton, DialogInterface.OnClickListener listenerNegativeButton) {
        AlertDialog dialog = createAcceptDialog(context, okStringId, context.getString(id), listenerPositiveButton);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, App.getInstance().getString(cancelStringId), listenerNegativeButton);
        return dialog;
    }

    public static void showTwoButtonDialog(Context context, int okStringId, int cancelStringId, int id, DialogInterface.OnClickListener listenerPositiveButton, DialogInterface.OnClickListener listenerNegativeButton) {
        createTwoButtonDialog(context, okStringId, cancelStringId, id, listenerPositiveButton, listenerNegativeButton).show();
    }

}

/*
 * Shows an exception as a toast. If its message parses as a JSON object with a "message" string,
 * that text is shown long; anything thrown while reading it falls back to a fixed short toast.
 */
package net.renlabex.mobile.v1.utils;

import android.widget.Toast;

import net.renlabex.mobile.app.App;

import org.json.JSONObject;

public class ErrorToaster {
    public static void showError(Exception e) {
        try {
            String message = (new JSONObject(e.getMessage())).getString("message");

            Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
        } catch (Exception e2) {
            Toast.makeText(App.getInstance(), "Oops, algo sali\u00f3 mal. Vuelve a intentarlo", Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Base class for the background IntentServices. It acquires the ORMLite DB helper lazily on first
 * use and releases it when the service is destroyed. It also offers helpers that send local
 * broadcasts for unauthorized responses and for user messages carrying text and a type code.
 */
package net.renlabex.mobile.v1.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.db.DB;

public abstract class AbstractIntentService extends IntentService {

    /**
     * Null until getDatabase is first called; a non-null value is what tells onDestroy to release
     * a helper.
     */
    private DB database = null;

    public AbstractIntentService(String name) {
        super(name);
    }

    /**
     * The helper is obtained against the application instance rather than this service, and later
     * calls reuse the same reference.
     */
    protected DB getDatabase() {
        if (this.database == null) {
            this.database =
                    OpenHelperManager.getHelper(App.getInstance(), DB.class);
        }
        return database;
    }

    @Override
    public void onDestroy() {
        // Releases only when a helper was acquired, which keeps OpenHelperManager's acquire and
        // release calls paired.
        if (this.database != null) {
            OpenHelperManager.releaseHelper();
            this.database = null;
        }
        super.onDestroy();
    }

    protected void sendUnauthorizedBroadcast() {
        Intent i = new Intent("net.renlabex.broadcast.unauthorized");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Resolves the string resource id through this service's resources and forwards the text to
     * the String overload.
     */
    protected void sendMessage(int messageResource, int messageType) {
        String message = getString(messageResource);
        sendMessage(message, messageType);
    }

    protected void sendMessage(String message, int messageType) {
        Intent i = new Intent("net.renlabex.broadcast.messages");
        i.putExtra("message", message);
        i.putExtra("messagetype", messageType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

}

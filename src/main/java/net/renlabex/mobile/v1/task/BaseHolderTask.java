/*
 * Base for background tasks bound to one row holder. It keeps the holder, the handler that view
 * changes are posted to, the row position captured at creation, the shout id that subclasses set
 * from their first argument, and the last exception a task hit.
 */
package net.renlabex.mobile.v1.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.utils.AttachmentHolder;

public abstract class BaseHolderTask extends AsyncTask<String, Void, Boolean> {
    protected final AttachmentHolder holder;
    protected Exception lastException = null;
    protected int position;
    protected Handler handler;
    protected String shoutId;

    public BaseHolderTask(Handler handler, AttachmentHolder holder,
            int position) {
        this.position = position;
        this.handler = handler;
        this.holder = holder;
    }

    protected abstract String getLogTag();

    /**
     * Resolves the string resource and sends it as a local broadcast together with a message type;
     * ReshoutTask passes 0 for errors and 1 for success.
     */
    protected void showMessage(int message, int type) {
        Intent intent = new Intent("net.renlabex.broadcast.messages");
        intent.putExtra("message",
                App.getInstance().getString(message));
        intent.putExtra("messagetype", type);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(
                intent);
    }
}

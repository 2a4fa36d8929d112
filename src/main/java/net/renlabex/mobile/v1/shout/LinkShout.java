/*
 * Builds a link shout from a shared or saved URL and submits it to the server before telling a
 * LinkListener it was accepted. readIntent first takes a URL saved by save under CREATE_SHOUT_URL,
 * clearing it afterwards. Otherwise it takes a valid URL from a plain-text SEND. When the user is
 * logged in and connected, dispatch runs CheckLinkTask, which uploads the URL off the main thread
 * behind a progress dialog and copies the server's id, title and description onto this shout.
 * complete only fires the preview callbacks.
 */
package net.renlabex.mobile.v1.shout;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.model.ShoutType;
import net.renlabex.mobile.v1.db.dto.UrlUploadResult;
import net.renlabex.mobile.v1.network.ConnectivityState;
import net.renlabex.mobile.v1.utils.DataException;

public class LinkShout  extends Shout{
    /**
     * Reaches verifyAndSend(LinkListener), the overload chosen over Object, so this is the path
     * that uploads the link.
     */
    @Override
    public void dispatch(Object listener) {

        verifyAndSend((LinkShout.LinkListener) listener);

    }

    @Override
    public void complete(Object listener) {

        complete((LinkShout.LinkListener) listener);

    }

    /**
     * Reaches dispatch(LinkListener), which goes straight to complete and fires onPrepare and
     * onLinkReady without any upload.
     */
    @Override
    public void verifyAndSend(Object listener) {
        dispatch((LinkShout.LinkListener) listener);
    }

    public static final String TAG = LinkShout.class.getSimpleName();

    public LinkShout(){}
    public LinkShout( Intent intent,String action, String mime){
        super(intent, action,mime);
    }
    public boolean readIntent() {
        // Unlike ImageShout, a saved URL wins over the current intent, and it is cleared so it is
        // used once.
        if (!App.getLoginPreferences().getString("CREATE_SHOUT_URL", "").isEmpty()) {
            content = App.getLoginPreferences().getString("CREATE_SHOUT_URL", "");
            App.getLoginPreferences().edit().putString("CREATE_SHOUT_URL", "").commit();
            return true;
        } else if ("android.intent.action.SEND".equals(action) && null != mimeType) {

            if ("text/plain".equals(mimeType)) {

                String url = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (URLUtil.isValidUrl(url)) {
                    content = url;
                    return true;
                }
            }
        }

        return false;
    }
    @Override
    public ShoutType getType() {
        return ShoutType.LINK;
    }
    public void save() {
        App.getLoginPreferences().edit().putString("CREATE_SHOUT_URL", content).commit();
    }
    public static interface LinkListener extends Listener{
        void onLinkReady();
        void onLinkSubmitted();

    }

    public void dispatch(LinkListener listener){
        this.complete(listener);
    }
    public void complete(LinkListener listener){
        listener.onPrepare();
        listener.onLinkReady();
    }
    public void verifyAndSend(LinkListener listener){
        // The task starts only when both checks pass; otherwise the listener hears nothing.
        if (SessionManager.getInstance().isLoggedIn() && ConnectivityState.getInstance().refresh()) {

            new CheckLinkTask(listener).execute();
        }
    }

    /**
     * Inner rather than static, so its setTitle, setDescription, setId and getContent calls act on
     * the enclosing LinkShout.
     */
    private class CheckLinkTask extends AsyncTask<Void, Void, Boolean> {

        private LinkListener listener;
        private UrlUploadResult result;
        private ProgressDialog dialog;

        public CheckLinkTask(LinkListener listener) {

            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is tied to the listener's activity and cannot be cancelled by the user,
            // so it stays up until onPostExecute or onCancelled dismisses it.
            dialog = new ProgressDialog(listener.getActivity());
            dialog.setTitle(App.getInstance().getString(R.string.share_link_dialog_title));
            dialog.setMessage(App.getInstance().getString(R.string.share_link_dialog_body));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            Log.d("Check Link Task", "On Pre");
        }

        @Override
        protected void onCancelled() {
            // AsyncTask skips onPostExecute after cancellation, so the dialog has to be closed
            // here as well.
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("Check Link Task", "Do in Back");

            try {
                // Runs on a worker thread; result is kept in a field so onPostExecute can read it
                // on the main thread.
                result = UserApi.uploadLink(getContent(), null);

                // A missing result, or one with a null id, counts as a rejected link.
                if (result == null ||  result.getId()== null){
                    Log.d("Check Link Task", "Do i nback -> false");
                    return false;}

            }
            catch (DataException e) {
                RenlabexLog.errorIfEnabled(TAG, e.getMessage());
                Log.d("Mat expeciont","Api error");

            } catch (IOException e) {
                RenlabexLog.errorIfEnabled(TAG, e.getMessage());
            }


            // Also reached after a caught exception, so true on its own does not mean the upload
            // worked.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // result stays null when the upload threw
            if (success && result != null) {
                Log.d("Check Link Task", "On Ppost true");
                setTitle(result.getTitle());
                setDescription(result.getDescription());

                // When the server gives neither a title nor a description, the URL itself becomes
                // the title and a stock no-info string becomes the description, so the shout still
                // has text to show.
                if(result.getTitle()==null&&result.getDescription()==null){
                    setTitle(getContent());
                    setDescription(App.getInstance().getString(R.string.share_link_no_info));
                }
                // The id is stored before onDone, so a listener reading getId from its callbacks
                // sees the server's value.
                setId( result.getId());
                listener.onDone();
                listener.onLinkSubmitted();
            } else {
                Log.d("Check Link Task", "On psot false");
                Log.d("alert", "process error");
            }

            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }
}

/*
 * Builds a video shout from a link that VideoUtils.isYoutubeUrl accepts, either shared or saved
 * earlier. It checks that the link is reachable before telling a VideoListener it was submitted.
 * readIntent prefers a URL saved under CREATE_SHOUT_VIDEO, clearing it, and otherwise takes the
 * last word of a plain-text SEND. When the user is logged in and connected, dispatch runs
 * CheckVideoTask, which sends a HEAD request behind a progress dialog. Unlike the link path,
 * nothing from the server is copied onto the shout.
 */
package net.renlabex.mobile.v1.shout;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.media.VideoUtils;
import net.renlabex.mobile.v1.model.ShoutType;
import net.renlabex.mobile.v1.network.ConnectivityState;

public class VideoShout extends Shout {
    /**
     * Resolves to verifyAndSend(VideoListener), so dispatching is what triggers the reachability
     * check.
     */
    @Override
    public void dispatch(Object listener) {
        verifyAndSend((VideoListener) listener);

    }

    @Override
    public void complete(Object listener) {
        complete((VideoListener) listener);
    }

    /**
     * Reaches dispatch(VideoListener) and from there complete, firing only the preview callbacks.
     */
    @Override
    public void verifyAndSend(Object listener) {
        dispatch((VideoListener) listener);
    }

    public VideoShout( Intent intent,String action, String mime){
        super(intent,action,mime);
    }
    public VideoShout(){
        super();
    }

    public boolean readIntent() {
        if (!App.getLoginPreferences().getString("CREATE_SHOUT_VIDEO", "").isEmpty()) {
            content = App.getLoginPreferences().getString("CREATE_SHOUT_VIDEO", "");
            App.getLoginPreferences().edit().putString("CREATE_SHOUT_VIDEO", "").commit();
            return true;
        } else if ("android.intent.action.SEND".equals(action) && null != mimeType) {


            if ("text/plain".equals(mimeType)) {
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (VideoUtils.isYoutubeUrl(url)) {

                    // Shared text may carry words before the link, so the last space-separated
                    // token is kept, e.g. "Look at this" followed by the URL yields just the URL;
                    // text with no spaces is kept whole.
                    String url_div[] = url.split(" ");

                    content = url_div[url_div.length - 1];
                    return true;
                }

            }
        }

        return false;
    }

    @Override
    public ShoutType getType() {
        return ShoutType.VIDEO;
    }

    public void save() {
        App.getLoginPreferences().edit().putString("CREATE_SHOUT_VIDEO", content).commit();
    }



    public static interface VideoListener extends Listener{
        void onVideoReady();
        void onVideoSubmitted();

    }

    public void dispatch(VideoListener listener){

        this.complete(listener);

    }
    public void complete(VideoListener listener){
        listener.onPrepare();
        listener.onVideoReady();
    }
    public void verifyAndSend(VideoListener listener){
        if (SessionManager.getInstance().isLoggedIn() && ConnectivityState.getInstance().refresh()) {
            // No callback fires when the user is logged out or offline.
            new CheckVideoTask(listener).execute();
        }
    }

    private class CheckVideoTask extends AsyncTask<Void, Void, Boolean> {

        private VideoListener listener;
        private ProgressDialog dialog;

        public CheckVideoTask(VideoListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(listener.getActivity());
            dialog.setTitle(App.getInstance().getString(R.string.share_link_dialog_title));
            dialog.setMessage(App.getInstance().getString(R.string.share_link_dialog_body));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
        }

        @Override
        protected void onCancelled() {
            if (dialog != null) {
                dialog.dismiss();
            }

            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Redirects are turned off for this connection only.
                HttpURLConnection con =
                        (HttpURLConnection) new URL(getContent()).openConnection();
                con.setInstanceFollowRedirects(false);
                con.setRequestMethod("HEAD");
                int response = con.getResponseCode();

                // Any status below 400 passes, so a 301 or 302 counts as reachable because
                // redirects are not followed, while 404 or 500 fails.
                return (response < 400) ? true : false;

            } catch (Exception e) {

            }

            // Reached when opening the connection or reading the status threw, e.g. for a
            // malformed URL.
            return false;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Unlike LinkShout, success stores no id, title or description on the shout before
            // onDone.
            if (success) {

                listener.onDone();
                listener.onVideoSubmitted();
            } else {
                Log.d("crouton","MSg video processor error");

            }

            // Dismissed after both outcomes; after a cancellation, onCancelled does this instead.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }



}

/*
 * Turns a shared image, or one saved earlier, into the content of a picture shout and reports
 * progress to an ImageListener. readIntent fills content from the stream URI of an image SEND
 * intent. When the intent is not a typed SEND, it instead reads a one-shot CREATE_SHOUT_IMAGE
 * preference that save writes and readIntent clears. The Object-typed overrides cast and forward
 * crosswise: dispatch reaches the logged-in callbacks of verifyAndSend, while verifyAndSend and
 * complete reach the preview callback sequences.
 */
package net.renlabex.mobile.v1.shout;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.model.ShoutType;

public class ImageShout extends Shout {
    /**
     * Resolves to verifyAndSend(ImageListener), the overload more specific than Object, so
     * dispatching fires callbacks only for a logged-in session.
     */
    @Override
    public void dispatch(Object listener) {
        verifyAndSend((ImageListener) listener);

    }

    @Override
    public void complete(Object listener) {
        complete((ImageListener) listener);
    }

    /**
     * Reaches dispatch(ImageListener), which fires onPrepare then onImageSaved with no session
     * check.
     */
    @Override
    public void verifyAndSend(Object listener) {
        dispatch((ImageListener) listener);
    }

    public ImageShout( Intent intent,String action, String mime){
        super(intent,action,mime);
    }
    public ImageShout(){
        super();
    }

    @Override
    public boolean readIntent() {

        // A SEND with any non-image type falls through to return false without looking at the
        // saved preference.
        if ("android.intent.action.SEND".equals(action) && null != mimeType) {

            if (mimeType.startsWith("image/")) {

                Uri result = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (result == null) {
                    return false;
                }

                if (result.toString().startsWith("file://")) {
                    result = Uri.parse(result.toString().replace("file://", ""));
                }

                content = result.toString();

                return true;
            }
        } else if (!App.getLoginPreferences().getString("CREATE_SHOUT_IMAGE", "").isEmpty()) {
            content = App.getLoginPreferences().getString("CREATE_SHOUT_IMAGE", "");
            // Clearing the key makes the saved image one-shot, so a later readIntent without a
            // share finds nothing.
            App.getLoginPreferences().edit().putString("CREATE_SHOUT_IMAGE", "").commit();
            return true;
        }

        return false;
    }

    /**
     * Looks up a media URI's file path through its DATA column, returning null when the query
     * gives no cursor or no rows.
     */
    public String resolveImagePath(Uri uri) {

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = App.getInstance().getContentResolver()
                .query(uri, filePathColumn, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();

        return picturePath;
    }

    @Override
    public ShoutType getType() {
        return ShoutType.PICTURE;
    }

    public void save() {
        App.getLoginPreferences().edit().putString("CREATE_SHOUT_IMAGE", content).commit();
    }




    public static interface ImageListener extends Listener{
        void onImageReady();
        void onImageSaved();
        void onImageVerified();

    }
    public void dispatch(ImageListener listener){
        listener.onPrepare();
        listener.onImageSaved();
    }
    /**
     * Fires onPrepare and onImageSaved through dispatch(ImageListener), then onImageReady.
     */
    public void complete(ImageListener listener){
        this.dispatch(listener);
        listener.onImageReady();
    }
    public void verifyAndSend(ImageListener listener){
        if (SessionManager.getInstance().isLoggedIn()) {
            listener.onDone();
            listener.onImageVerified();
        }
    }

}

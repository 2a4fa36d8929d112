/*
 * Asks whether to save an image and, on yes, copies its bytes on a background task into the app's
 * folder. The file is then handed to ImageLoader, and a toast reports whether it worked. The URL
 * set through setImageUrl is kept across recreation through the saved state.
 */
package net.renlabex.mobile.v1.sends.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.media.ImageLoader;

/**
 * Asks whether to save the image the user long-pressed, then downloads it into the app's folder
 * and adds it to the gallery.
 */
public class SaveImageDialog extends DialogFragment {

    private static final String TAG = SaveImageDialog.class.getSimpleName();
    private static final String KEY_IMAGE_URL = "imageUrl";
    /**
     * Held only in this field and the saved state, not in arguments, so it must be set before the
     * dialog is first shown.
     */
    private String imageUrl;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A URL already set wins over the saved one; a recreated dialog has only the saved one.
        if (savedInstanceState != null && imageUrl == null) {
            imageUrl = savedInstanceState.getString(KEY_IMAGE_URL);
        }
        // The task outlives the dialog, so it keeps the application context rather than the
        // activity.
        final Context appContext = getActivity().getApplicationContext();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_image_title)
                .setMessage(R.string.save_image_question)
                .setPositiveButton(R.string.msg_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SaveImageTask(appContext, imageUrl).execute();
                    }
                })
                .setNegativeButton(R.string.msg_cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IMAGE_URL, imageUrl);
    }

    /**
     * Copies the image bytes as they are (GIFs stay animated) and returns the gallery entry, or
     * null on any failure.
     */
    private static class SaveImageTask extends AsyncTask<Void, Void, Uri> {
        private final Context context;
        private final String url;

        SaveImageTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            InputStream in = null;
            OutputStream out = null;
            File file = null;
            try {
                String source = url.startsWith("//") ? "http:" + url : url;
                String name = Uri.parse(source).getLastPathSegment();
                // A last segment with no dot, e.g. "/img/photo" or a URL with no path, gets a
                // timestamped ".jpg" name; a file with the same name is overwritten.
                if (name == null || !name.contains(".")) {
                    name = "renlabex_" + System.currentTimeMillis() + ".jpg";
                }
                file = new File(ImageLoader.getAppDirectory(), name);
                in = new URL(source).openStream();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Both streams are closed and set to null on success, so the finally block closes
                // nothing twice and keeps the file.
                out.close();
                out = null;
                in.close();
                in = null;
                return ImageLoader.insertImage(file.getAbsolutePath(), context);
            } catch (Exception e) {
                // Any failure is logged and returns null, which onPostExecute shows as the error
                // toast.
                RenlabexLog.errorWithDetail(TAG, "SaveImageTask", e.getMessage());
                return null;
            } finally {
                closeQuietly(in);
                // A non-null out means the copy stopped partway, so the partial file is deleted.
                if (out != null) {
                    closeQuietly(out);
                    file.delete();
                }
            }
        }

        private static void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            Toast.makeText(context, uri != null ? R.string.save_image_done : R.string.save_image_error, Toast.LENGTH_SHORT).show();
        }
    }
}

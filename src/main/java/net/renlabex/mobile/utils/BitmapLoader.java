package net.renlabex.mobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image files for the picture composer: where the camera writes, where a recompressed upload goes,
 * and bitmaps decoded down to about the size shown.
 */
public class BitmapLoader {

    /**
     * A new file for the camera to write to, in the app's pictures folder (shared through the
     * FileProvider).
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return File.createTempFile("shout_image_" + timeStamp + "_", ".jpg", dir);
    }

    /**
     * A new file in the cache folder, for a recompressed copy of a picture before its upload.
     */
    public static File createTempImageFile(Context context) throws IOException {
        return File.createTempFile("shout_upload_", ".jpg", context.getCacheDir());
    }

    /**
     * Decodes the file at path, sampled down by a power of two while both sides stay at least the
     * requested size. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(int reqWidth, int reqHeight, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}

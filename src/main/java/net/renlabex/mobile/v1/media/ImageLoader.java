/*
 * Holds the app's image-loading setup as a lazily created singleton. Its constructor reads size
 * resources, derives the list, detail and full-size bounds, routes URL connections through OkHttp
 * and registers a disk-cached Picasso as Picasso's default instance. Static helpers load avatars
 * and images through that default, build Picasso callbacks that toggle progress, placeholder and
 * GIF-badge views, add a file to the MediaStore and create the app's external folder.
 * AttachmentHelper.getImageSize reads getFullBounds from here.
 */
package net.renlabex.mobile.v1.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.utils.RoundedTransformation;
import net.renlabex.mobile.v1.db.dto.AbstractAvatar;
import net.renlabex.mobile.v1.utils.DisplayUtils;
import net.renlabex.mobile.v1.utils.ScaledSize;

import org.apache.commons.lang3.StringUtils;

public class ImageLoader {

    private static ImageLoader instance = null;
    private Picasso picasso = null;
    private ScaledSize listBounds = null;
    private ScaledSize detailBounds = null;
    private int imageSize;
    /**
     * Initialised before the constructor body runs, so the App instance must already exist when
     * the singleton is first created.
     */
    private Resources resources = App.getInstance().getResources();
    private int maxImageWidth = 0;
    private int minImageWidth= 0;
    private int maxImageHeight = 0;
    private ScaledSize fullBounds = null;

    /**
     * Every static entry point goes through here, so the constructor is reached on first use and,
     * while instance stays set, not again.
     */
    private static void ensureInstance() {

        if (instance == null) {

            instance = new ImageLoader();
        }
    }


    private void configureSizes(Resources resources) {

        // imagenes: tamaño máximo en dpi
        setMinImageWidth(resources.getInteger(R.integer.min_image_width));
        setMaxImageWidth(resources.getInteger(R.integer.max_image_width));

        // alto máximo que consideramos altura desproporcionada
        int resizedWidth = (int) (DisplayUtils.getDensityScale() * getMaxImageWidth());
        // Taken before the max width is overwritten, so it reads the unscaled value. With density
        // 2 and a configured max of 320, resizedWidth is 640, the max height becomes min(320, 640)
        // = 320 and the max width 640. With density 0.75, both become 240.
        setMaxImageHeight(Math.min(getMaxImageWidth(), resizedWidth));
        setMaxImageWidth(resizedWidth);
    }


    /**
     * This has to run only once per process: the JVM accepts a URL stream handler factory once and
     * throws an Error on a second call.
     */
    private ImageLoader() {

        // Cache size in megabytes, converted to bytes for OkHttpDownloader.
        int imageCacheSize = resources.getInteger(R.integer.cache_size_mbs);
        Boolean debug = false;

        // Stores a density resource id, not a pixel size; loadAvatar compares it against
        // R.integer.xhdpi.
        setImageSize(DisplayUtils.getDensityResId());

        configureSizes(resources);

        // Each dimension is truncated to int separately before adding. The list margin combines
        // the list padding with the attachment side margin.
        int margin = (int) resources.getDimension(R.dimen.list_padding) + (int) resources.getDimension(R.dimen.shout_list_attachment_sides_margin);

        listBounds = new ScaledSize(DisplayUtils.getScreenWidth());
        // List width is the screen value less the margin on both sides and 2 more; the detail
        // bounds below follow the same rule with their own margin.
        listBounds.setValue(listBounds.getValue() - (2 * margin) - 2);

        margin = (int) resources.getDimension(R.dimen.shoutdetail_attachment_sides_margin);

        detailBounds = new ScaledSize(DisplayUtils.getScreenWidth());
        detailBounds.setValue(detailBounds.getValue() - (2 * margin) - 2);

        // The height limit that AttachmentHelper.getImageSize measures scaled images against.
        fullBounds = new ScaledSize(getMaxImageHeight());

        // las conexiones de URL pasan a usar OkHttp
        URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));


        /**
         * Crea el objeto picasso que es una biblioteca libre para la descarga de imágenes asincronicamente.
         * Se configura para que utilize la libreria OkhttpDownload que permite limitar el caché en disco.
         * deshabilita los indicadores de origen de las imágenes
         */
        picasso = new Picasso.Builder(App.getInstance())
                .downloader(new OkHttpDownloader(App.getInstance(), UnitConverter.megabytesToBytes(imageCacheSize)))
                .indicatorsEnabled(debug)
                .build();

        // seteamos la instancia por defecto en picasso
        Picasso.setSingletonInstance(picasso);

    }

    public ScaledSize getDetailBounds() {
        return detailBounds;
    }

    public ScaledSize getListBounds() {
        return listBounds;
    }

    public static Picasso getPicasso() {
        // Creating the loader first registers the configured Picasso, so Picasso.with returns it.
        // Picasso refuses a singleton once its default instance exists.
        ensureInstance();

        // devuelve la instancia por defecto de picasso
        return Picasso.with(App.getInstance());
    }


    public static synchronized ImageLoader getInstance() {

        ensureInstance();
        return instance;
    }


    public int getImageSize() {
        return imageSize;
    }


    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }


    /**
     * carga el avatar en el imageView del usuario.
     * @param abstractAvatar
     * @param imageView
     */
    public static void loadAvatar(AbstractAvatar abstractAvatar, ImageView imageView) {
        if (abstractAvatar != null) {
            // Compares resource ids: xhdpi screens get the big avatar and all others the medium
            // one. A null avatar loads nothing and leaves the view as it is.
            if(ImageLoader.getInstance().getImageSize() == R.integer.xhdpi){
                load(abstractAvatar.getBig(), imageView);
            } else {
                load(abstractAvatar.getMedium(), imageView);
            }
        }
    }


    public static void loadBigAvatar(AbstractAvatar avatar, ImageView imageView) {

        load(avatar.getBig(), imageView);
    }


    public static void load(String url, ImageView imageView) {

        url = StringUtils.containsIgnoreCase(url, "http:") || StringUtils.containsIgnoreCase(url, "https:") ? url : "http:" + url;

        // fit() sizes the request to the target view, so the view must be measurable. Every image
        // loaded here is rounded and shows the default avatar until it arrives.
        RequestCreator requestCreator = ImageLoader.getPicasso().load(url).fit();
        requestCreator.transform(new RoundedTransformation(5, 0));
        requestCreator.placeholder(R.mipmap.default_avatar);

        requestCreator.into(imageView);
    }


    public static Callback createVisibilityCallback(final String url, final ImageView img, final RelativeLayout progressView, final ImageView placeholderView, final ImageView gifBadge, final boolean isGif) {

        return new Callback() {
            @Override
            public void onSuccess() {
                // On success the image view itself is left untouched; only the progress and
                // placeholder views are hidden.
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }

                if (placeholderView != null) {
                    placeholderView.setVisibility(View.GONE);
                }

                if (gifBadge != null) {
                    // The badge shows when the caller flags a GIF or, failing that, when the URL
                    // contains ".gif".
                    if (isGif) {
                        gifBadge.setVisibility(View.VISIBLE);
                    } else {

                        if (url.contains(".gif")) {
                            gifBadge.setVisibility(View.VISIBLE);
                        } else {
                            gifBadge.setVisibility(View.GONE);
                        }
                    }
                }

            }

            @Override
            public void onError() {
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }

                if (img != null) {
                    // On error the image view is forced visible, and the badge follows only the
                    // isGif flag, not the URL.
                    img.setVisibility(View.VISIBLE);
                }

                if (placeholderView != null) {
                    placeholderView.setVisibility(View.GONE);
                }

                if (isGif && gifBadge != null) {
                    gifBadge.setVisibility(View.VISIBLE);
                } else if (gifBadge != null) {
                    gifBadge.setVisibility(View.GONE);
                }

            };
        };
    }

    public int getMaxImageWidth() {
        return maxImageWidth;
    }

    public void setMaxImageWidth(int maxImageWidth) {
        this.maxImageWidth = maxImageWidth;
    }

    public void setMinImageWidth(int minImageWidth) {
        this.minImageWidth = minImageWidth;
    }

    public int getMaxImageHeight() {
        return maxImageHeight;
    }

    public void setMaxImageHeight(int maxImageHeight) {
        this.maxImageHeight = maxImageHeight;
    }

    public ScaledSize getFullBounds() {
        return fullBounds;
    }

    public static Uri insertImage(String filePath, Context context) {

        int orientation = 0;

        ContentValues values = new ContentValues();

        try {
            ExifInterface exif = new ExifInterface(filePath);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three rotation values map to degrees. Any other EXIF orientation, or a
            // failure to read EXIF, leaves 0, and the insert goes on.
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                orientation = 180;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                orientation = 90;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                orientation = 270;
            }

        } catch (IOException ex) {
            Log.e("Image", ex.getMessage(), ex);
        }

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // The value stored here is the MIME type that matches the file name's extension.
        values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                StringUtils.substringAfterLast(new File(filePath).getName(), ".").toLowerCase()));
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);

        // From Android 10 the MediaStore refuses a file path: the row gets the file's name and the
        // bytes are copied into the file the resolver hands back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On this path the DATA column stays unset; the row carries the display name and the
            // file is streamed into it in 8 KB chunks.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(filePath).getName());
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (InputStream in = new FileInputStream(filePath);
                 OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                // A failed copy removes the half-written row and returns null.
                Log.e("Image", "insertImage", e);
                if (uri != null) {
                    context.getContentResolver().delete(uri, null, null);
                }
                return null;
            }
            return uri;
        }
        // Before Android 10 the row points at the existing file by its path.
        values.put(MediaStore.Images.Media.DATA, filePath);

        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    public static File getAppDirectory()
    {
        // Creates only the last folder level. An existing folder is returned as is, and null means
        // creation failed.
        File file = new File(Environment.getExternalStorageDirectory() + "/renlabex");
        boolean success = true;

        if (!file.exists())
        {
            success = file.mkdir();
        }

        if (success)
        {
            return file;
        } else
        {
            return null;
        }
    }

}

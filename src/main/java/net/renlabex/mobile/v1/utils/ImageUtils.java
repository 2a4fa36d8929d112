/*
 * Builds image-service URLs that request resized or cropped versions of remote images, and
 * downsamples local image files into a smaller JPEG copy. URLs containing "kn3" are rewritten by
 * inserting a size prefix before their last path segment; any other URL is appended to a service
 * base from string resources after a path-style operation. Resize widths come from image metadata
 * checked against the OpenGL size limit, screen and ImageLoader limits. Local scaling reads the
 * bounds first, picks a power-of-two sample size, decodes, writes a "small_" file next to the
 * original and copies orientation and date EXIF data.
 */
package net.renlabex.mobile.v1.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ImageApi;
import net.renlabex.mobile.v1.db.dto.ImageInfo;
import net.renlabex.mobile.v1.media.AttachmentHelper;
import net.renlabex.mobile.v1.media.ImageLoader;

import org.apache.commons.lang3.StringUtils;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request.
     * Example: 4000x3000 with a 1000x750 request: halves 2000x1500 pass at 1, giving 2; at 2, 750
     * is not greater than 750, so 2 is returned.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * If no image info is found or any exception occurs, the input URL is returned unchanged. Info
     * is parsed from the info string when non-empty, otherwise from the URL.
     */
    public static String getOpenGLMaxSizeImageUrl(String imageUrl, String info) {
        StringBuffer loadingUrl = new StringBuffer();

        int maxSize = App.getInstance().getOpenGlMaxSize();

        try {
            ImageInfo imageInfo = null;

            if (info != null && !info.isEmpty()) {
                imageInfo = new ImageInfo();
                imageInfo.initFromString(info);
            } else { // check if url parsing can give us the size instead
                imageInfo = ImageApi.getImageInfo(imageUrl);
            }

            if (imageInfo != null) {
                // This default cap is kept when AttachmentHelper reports neither a large width nor
                // a large height.
                int maxWidth = ImageLoader.getInstance().getMaxImageHeight();

                if (AttachmentHelper.isWidthLarge(imageInfo)) {
                    //Image's width
                    int maxScreenWidth = DisplayUtils.getSafeScreenHeight();
                    // Example: maxSize 2048, safe screen value 1920, image 6000x3000: scale
                    // 1920/3000=0.64, so the width becomes 3840. When the height fits, a width
                    // within maxSize gives 0 and a wider one is capped at maxSize.
                    if (imageInfo.getHeight() > maxSize || imageInfo.getHeight() > maxScreenWidth) {
                        float scale = (float) Math.min(maxSize, maxScreenWidth) / (float) imageInfo.getHeight();
                        maxWidth = (int) Math.floor((double) scale * imageInfo.getWidth());
                    } else if (imageInfo.getWidth() <= maxSize) {
                        // The image already fits, no resize is requested
                        maxWidth = 0;
                    } else {
                        maxWidth = maxSize;
                    }
                } else if (AttachmentHelper.isHeightLarge(imageInfo)) {
                    //image's height
                    if (maxWidth > maxSize) {
                        maxWidth = maxSize;
                    }
                    if (imageInfo.getHeight() > maxSize) {
                        float scale = maxSize / (float) imageInfo.getHeight();
                        int calculatedWidth = (int) Math.floor((double) scale * imageInfo.getWidth());
                        if (calculatedWidth < maxWidth) {
                            maxWidth = calculatedWidth;
                        }
                    }
                }

                // Example: "a/b/pic.jpg" with width 800 becomes "a/b/rw_800_pic.jpg"; a width of 0
                // adds no prefix.
                if (imageUrl.contains("kn3")) {
                    loadingUrl.append(StringUtils.substringBeforeLast(imageUrl, "/")).append("/");

                    if (maxWidth != 0) {
                        loadingUrl.append("rw_").append(maxWidth).append("_");
                    }

                    loadingUrl.append(StringUtils.substringAfterLast(imageUrl, "/"));
                } else {
                    // Produces base + "resizeW/<width>/" + the original URL, or base + URL when
                    // the width is 0.
                    loadingUrl.append(App.getInstance().getString(R.string.non_kn3_image_ws));

                    if (maxWidth != 0) {
                        loadingUrl.append("resizeW").append("/").append(maxWidth).append("/");
                    }

                    loadingUrl.append(imageUrl);
                }

                RenlabexLog.debugIfEnabled(TAG, "Loading full: " + loadingUrl);
                imageUrl = loadingUrl.toString();
            }
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(TAG, "getOpenGLMaxSizeImageUrl", e.getMessage());
        }

        return imageUrl;
    }

    /**
     * Returns new info whose width is the ImageLoader full-bounds value and whose height keeps the
     * aspect ratio, floored; null or non-positive dimensions return the input as is. Example:
     * 800x600 scaled to 1080 gives 1080x810.
     */
    public static ImageInfo scaleToScreenWidth(ImageInfo info) {
        if (info != null && info.getHeight() > 0 && info.getWidth() > 0) {
            ImageInfo res = new ImageInfo();
            int maxScreenWidth = ImageLoader.getInstance().getFullBounds().getValue();
            res.setWidth(maxScreenWidth);
            float ratio = (float) info.getHeight() / (float) info.getWidth();
            res.setHeight((int) Math.floor((double) ratio * maxScreenWidth));

            info = res;
        }
        return info;
    }

    /**
     * Width comes from getValue and height from getXLargeSize.
     */
    public static String getCroppedImageUrlForSize(String imageUrl, ScaledSize cropSize) {
        return getCroppedImageUrl(imageUrl, cropSize.getValue(), cropSize.getXLargeSize());
    }

    /**
     * Example: "a/pic.jpg" at 300x200 becomes "a/c_300x200_10_pic.jpg"; other URLs become base +
     * "crop/300x200/" + URL.
     */
    public static String getCroppedImageUrl(String imageUrl, int width, int height) {
        StringBuffer loadingUrl = new StringBuffer();

        if (imageUrl.contains("kn3")) {
            loadingUrl.append(StringUtils.substringBeforeLast(imageUrl, "/"));
            loadingUrl.append("/c_").append(width).append("x").append(height).append("_").append(10).append("_");
            loadingUrl.append(StringUtils.substringAfterLast(imageUrl, "/"));
        } else {
            loadingUrl.append(App.getInstance().getString(R.string.non_kn3_image_ws));
            loadingUrl.append("crop");
            loadingUrl.append("/").append(width).append("x").append(height).append("/");
            loadingUrl.append(imageUrl);
        }

        RenlabexLog.debugIfEnabled(TAG, "Loading cropped: " + loadingUrl);

        return loadingUrl.toString();
    }

    /**
     * Writes into the same directory with "small_" prefixed to the file name, for example
     * "/sd/img.jpg" to "/sd/small_img.jpg". Returns that path on success and null on any failure;
     * ratioWidth scales both dimensions.
     */
    public static String scaleDownImageFile(String path, float ratioWidth) {
        String result = null;
        String resultPath = path.substring(0, path.lastIndexOf("/") + 1).concat("small_".concat(path.substring(path.lastIndexOf("/") + 1)));

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A bounds-only decode reads the dimensions without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int width = options.outWidth;
            int height = options.outHeight;
            // Example: ratio 0.5 on 4000x3000 requests 2000x1500, where calculateInSampleSize
            // returns 1, so the full-size bitmap is decoded.
            int reqWidth = Math.round(options.outWidth * ratioWidth);
            int reqHeight = Math.round(options.outHeight * ratioWidth);
            int maxBitmapWidth = ImageLoader.getInstance().getMaxImageWidth();

            options.inSampleSize = calculateInSampleSize(width, height, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;

            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                // Retries once after requesting garbage collection: the sample is recomputed for
                // the ImageLoader max width (height scaled in proportion) when that width is below
                // the request, otherwise it is doubled. A second OutOfMemoryError returns null.
                System.gc();
                // Retry once with a stronger downsampling
                try {
                    if (maxBitmapWidth < reqWidth) {
                        options.inSampleSize = calculateInSampleSize(width, height, maxBitmapWidth,
                                Math.round((float) maxBitmapWidth / reqWidth * reqHeight));
                        bitmap = BitmapFactory.decodeFile(path, options);
                    } else {
                        options.inSampleSize *= 2;
                        bitmap = BitmapFactory.decodeFile(path, options);
                    }
                } catch (OutOfMemoryError retryError) {
                    Log.e("Image", e.getMessage(), retryError);
                    return result;
                }
            }

            if (bitmap != null) {
                // Re-encodes as JPEG at quality 80 and recycles the bitmap once it has been
                // written.
                FileOutputStream out = new FileOutputStream(resultPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                bitmap.recycle();
                out.close();

                if (resultPath != null) {
                    // Copies the orientation (defaulting to 1) and DateTime when present;
                    // ImageWidth takes outWidth, which after the full decode holds the decoded,
                    // sampled width.
                    ExifInterface sourceExif = new ExifInterface(path);
                    int orientation = sourceExif.getAttributeInt("Orientation", 1);
                    String dateTime = sourceExif.getAttribute("DateTime");
                    ExifInterface resultExif = new ExifInterface(resultPath);
                    if (resultExif != null) {
                        resultExif.setAttribute("Orientation", String.valueOf(orientation));
                        if (dateTime != null) {
                            resultExif.setAttribute("DateTime", dateTime);
                        }
                        resultExif.setAttribute("ImageWidth", String.valueOf(options.outWidth));
                        resultExif.saveAttributes();
                    }
                }
                result = resultPath;
            } else {
                result = null;
            }
            return result;
        } catch (Exception e) {
            Log.e("Image", e.getMessage(), e);
            return null;
        }
    }
}

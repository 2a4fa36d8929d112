/*
 * Static tests and formatters for attachments and image sizes. The type tests compare the
 * attachment's type string with AttachmentType values and then look for ".swf" or ".gif" in the
 * URL, so a Flash video counts as a link and pictures split into GIF and static ones;
 * AttachmentClassifier chains these tests. getImageSize scales the image to the screen and sorts
 * it against the full-bounds height held by ImageLoader. The dimension helpers write and read
 * "WxH" strings.
 */
package net.renlabex.mobile.v1.media;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import net.renlabex.mobile.v1.types.AttachmentSizeType;
import net.renlabex.mobile.v1.types.AttachmentType;
import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.db.dto.ImageInfo;
import net.renlabex.mobile.v1.utils.ImageUtils;

public class AttachmentHelper {

    /**
     * Transforma y codifica el link html <a /> de un attachment
     *
     * @param attachment
     * @return String
     */
    public static String toAnchorHtml(Attachment attachment) {
        // A null title falls back to the URL. Both are HTML-encoded, so a quote or angle bracket
        // in them, e.g. a'b becoming a&#39;b, cannot end the attribute or the tag early.
        String title = (attachment.getTitle() != null) ? attachment.getTitle() : attachment.getUrl();
        String html = "<a href='" + TextUtils.htmlEncode(attachment.getUrl()) + "' >" + TextUtils.htmlEncode(title) + "</a>";

        return html;
    }


    /**
     * Transforma y codifica a texto plano un link <a /> de un attachment
     *
     * @param attachment
     * @return String
     */
    public static String getLinkText(Attachment attachment) {

        // Parsing the anchor back yields only its visible text, the decoded title or URL, never
        // the href.
        String plainText = Html.fromHtml(toAnchorHtml(attachment)).toString();

        return plainText;
    }


    public static String getDescriptionOrEmpty(Attachment attachment) {
        // Null and empty descriptions both become "", so getDescriptionHtml never hands null to
        // Html.fromHtml.
        if (attachment.getDescription() == null || attachment.getDescription().isEmpty()) {
            return "";
        } else {
            return attachment.getDescription();
        }
    }


    public static Spanned getDescriptionHtml(Attachment attachment) {

        return Html.fromHtml(getDescriptionOrEmpty(attachment));
    }

    public static Boolean isVideo(Attachment attachment) {

        // Comparing from the constant side tolerates a null type. The URL is read only once the
        // type matches, and must then be non-null. A video whose URL contains ".swf" is left to
        // isLinkLike.
        if ( attachment != null && AttachmentType.VIDEO.getValue().equals(attachment.getType()) && !attachment.getUrl().contains(".swf")) {
            return true;
        } else {
            return false;
        }

    }


    public static Boolean isPicture(Attachment attachment) {

        // True for every picture, GIF or not; isGif and isStaticPicture split this set.
        if ( attachment != null && AttachmentType.PICTURE.getValue().equals(attachment.getType()) ) {
            return true;
        } else {
            return false;
        }
    }

    public static Boolean isGif(Attachment attachment) {

        if ( attachment != null && AttachmentType.PICTURE.getValue().equals(attachment.getType()) ) {
            // A case-sensitive substring test anywhere in the URL, so "a.GIF" counts as static and
            // "a.gif.png" as GIF.
            if (attachment.getUrl().contains(".gif")) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public static Boolean isStaticPicture(Attachment attachment) {

        if ( attachment != null && AttachmentType.PICTURE.getValue().equals(attachment.getType()) ) {
            if (!attachment.getUrl().contains(".gif")) {
                return true;
            } else {
                return false;
            }

        }

        return false;
    }

    public static boolean isMissing(Attachment attachment) {
        return (attachment == null);
    }

    public static boolean isLinkLike(Attachment attachment) {
        boolean like = false;

        if ( attachment != null ) {
            String type = attachment.getType();

            if ( AttachmentType.LINK.getValue().equals( type ) ) {
                like = true;
            } else if ( AttachmentType.VIDEO.getValue().equals( type ) && attachment.getUrl().contains(".swf") ) {
                like = true;
            }

        }

        return like;
    }


    public static Boolean isHeightLarge(AttachmentSizeType size) {
        return (size != null && AttachmentSizeType.HEIGHT_LARGE.equals(size));
    }


    public static Boolean isWidthLarge(AttachmentSizeType size) {
        return (size != null && AttachmentSizeType.WIDTH_LARGE.equals(size));
    }


    public static Boolean isPlaceHolderSized(AttachmentSizeType size) {
        return (size != null && AttachmentSizeType.PLACEHOLDER_SIZED.equals(size));
    }


    public static Boolean isHeightLarge(ImageInfo imageInfo) {
        return (imageInfo != null && AttachmentSizeType.HEIGHT_LARGE.equals(getImageSize(imageInfo)));
    }


    public static Boolean isWidthLarge(ImageInfo imageInfo) {
        return (imageInfo != null && AttachmentSizeType.WIDTH_LARGE.equals(getImageSize(imageInfo)));
    }


    public static AttachmentSizeType getImageSize(ImageInfo imageInfo) {

        AttachmentSizeType clss = AttachmentSizeType.WIDTH_LARGE;

        // Missing info or a non-positive side skips sizing and keeps the WIDTH_LARGE default.
        if (imageInfo != null && imageInfo.getHeight() > 0 && imageInfo.getWidth() > 0) {

            // agrando o achico la imagen según el ancho de la pantalla
            imageInfo = ImageUtils.scaleToScreenWidth(imageInfo);

            /**
             * si el alto escalado es cercano al alto máximo == placeholder sized
             * si el alto escalado supera el alto máximo == height large
             * si la imagen es más ancha que alta y más baja que el alto máximo == width large
             */

            float ratio = (float) imageInfo.getHeight() / ImageLoader.getInstance().getFullBounds().getXLargeSize();
            float delta = Math.abs(ratio-1);

            // With a full-bounds limit of 1000, a scaled height of 950 gives ratio 0.95 and delta
            // 0.05, so PLACEHOLDER_SIZED. A height of 1200 gives delta 0.2 and exceeds the limit,
            // so HEIGHT_LARGE. 600 high by 800 wide is WIDTH_LARGE. 600 high by 500 wide matches
            // no branch and keeps the default, WIDTH_LARGE.
            if (delta <= 0.1) {
                clss = AttachmentSizeType.PLACEHOLDER_SIZED;
            } else if (imageInfo.getHeight() > ImageLoader.getInstance().getFullBounds().getXLargeSize()) {
                clss = AttachmentSizeType.HEIGHT_LARGE;
            } else if (imageInfo.getWidth() > imageInfo.getHeight() && imageInfo.getHeight() < ImageLoader.getInstance().getFullBounds().getXLargeSize()) {
                clss = AttachmentSizeType.WIDTH_LARGE;
            }
        }

        return clss;
    }


    public static String getDimensionsString(ImageInfo imageInfo) {
        String dims = "";

        if (imageInfo != null && imageInfo.getHeight() > 0 && imageInfo.getWidth() > 0) {
            // Produces the "WxH" form that parseWidth and parseHeight read back, e.g. 640x480.
            dims = imageInfo.getWidth() + "x" + imageInfo.getHeight();
        }

        return dims;
    }


    public static int parseWidth(String dims) {

        int width = 0;

        if ((dims != null) && !dims.isEmpty() && dims.contains("x")) {

            String[] parts = dims.split("x");
            // "640x480" yields 640; a non-numeric part makes Integer.valueOf throw
            // NumberFormatException.
            width = Integer.valueOf(parts[0]);
        }

        return width;
    }


    public static int parseHeight(String dims) {

        int height = 0;

        if ((dims != null) && !dims.isEmpty() && dims.contains("x")) {

            String[] parts = dims.split("x");
            // "640x480" yields 480. "640x" splits into a single part, so indexing parts[1] throws.
            height = Integer.valueOf(parts[1]);
        }

        return height;
    }

}

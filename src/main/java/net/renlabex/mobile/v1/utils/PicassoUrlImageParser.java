/*
 * Supplies images for Html text in a TextView. Sources under images/smiles/ map to bundled
 * drawables named smil_ plus the file name. Any other source returns an empty ImageDrawable
 * wrapper at once, which Picasso fills later through a BitmapTarget that swaps in the placeholder,
 * the error image or a resized bitmap and then re-sets the text so the span is measured again.
 * Each getDrawable call overwrites the target and imageDrawable fields, so the callbacks write
 * into the wrapper they were built with, not into the field.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.app.RenlabexLog;

public class PicassoUrlImageParser implements Html.ImageGetter {

    private Context context;
    private TextView textView;
    private boolean inline = false;
    private BitmapTarget target;
    private ImageDrawable imageDrawable;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public PicassoUrlImageParser(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    public PicassoUrlImageParser(Context context, TextView textView, boolean inline) {
        this.context = context;
        this.textView = textView;
        this.inline = inline;
    }

    @Override
    public Drawable getDrawable(String source) {

        // A new wrapper per source, so each image in the text gets its own drawable even though
        // the field is reused.
        imageDrawable = new ImageDrawable();

        if(source.startsWith("images/smiles/")) {
            try {
                // Example: images/smiles/happy.gif gives happy, looked up as drawable smil_happy
                // in this package.
                String smileyFileName = source.substring(source.lastIndexOf('/') + 1, source.lastIndexOf('.'));
                // getIdentifier returns 0 when nothing matches; getDrawable(0) then throws
                // NotFoundException, caught below, and the empty wrapper is returned.
                int smileyResource = context.getResources().getIdentifier("smil_" + smileyFileName, "drawable", context.getPackageName());
                Drawable drawable = context.getResources().getDrawable(smileyResource);
                if(drawable != null){
                    int w = drawable.getIntrinsicWidth();
                    int h = drawable.getIntrinsicHeight();
                    // Bounds must be set, since a drawable starts with empty bounds and the span
                    // would take no space.
                    drawable.setBounds(0, 0, w, h);
                    return drawable;
                }
            }
            catch (Resources.NotFoundException e) {}
        }else {

            // The wrapper keeps its own reference to the target because the field is replaced on
            // the next call.
            target = new BitmapTarget(imageDrawable);
            imageDrawable.target = target;
            ImageLoader
                    .getPicasso()
                    .load(source)
                    .noFade()
                    .placeholder(R.drawable.attachment_placeholder)
                    .error(R.mipmap.attachment_placeholder_error)
                    .into(target);
        }
        // A smiley whose lookup failed returns a wrapper with no drawable and empty bounds, so
        // nothing is drawn.
        return imageDrawable;
    }

    /**
     * Inner, non-static class, so it reads the parser's textView, context, inline and paint fields
     * when the callback runs.
     */
    private class BitmapTarget implements Target {
        private final ImageDrawable imageDrawable;

        BitmapTarget(ImageDrawable imageDrawable) {
            this.imageDrawable = imageDrawable;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            RenlabexLog.debugIfEnabled("PicassoURLImageParser", "bitmap loaded (from " + from + ")");
            // The target width is 90% of the view's current width.
            int width = (int) (textView.getWidth() * 0.9);
            if (width == 0) {      // view not laid out yet, fall back to the screen width

                // Example: a 1080 px screen gives 810; inline layouts then also subtract the
                // avatar width and reply padding dimensions.
                width = (int)Math.ceil(DisplayUtils.getScreenWidth() * 0.75);

                if(inline){
                    width -= textView.getResources().getDimension(R.dimen.avatar_comment_layout_width);
                    width -= textView.getResources().getDimension(R.dimen.comment_reply_padding_left);
                }
            }

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            RenlabexLog.debugIfEnabled("PicassoURLImageParser", "width: " + bitmapWidth);
            RenlabexLog.debugIfEnabled("PicassoURLImageParser", "Height: " + bitmapHeight);

            // Three cases: bitmaps narrower than smallImageWidth are scaled by the density factor
            // alone, others of a different width are resized to the target width, and a bitmap
            // exactly that wide is used as is.
            if(bitmapWidth < context.getResources().getInteger(R.integer.smallImageWidth)) {

                RenlabexLog.debugIfEnabled("PicassoURLImageParser", "small width");
                // scale the bitmap to match screen density
                double densityScale = DisplayUtils.getDensityScale();
                Matrix matrix = new Matrix();
                // Example: a 100 px wide icon at 320 dpi is doubled to 200 px, whatever the target
                // width.
                matrix.postScale((float) densityScale, (float) densityScale);
                Bitmap scaledImg = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                BitmapDrawable result = new BitmapDrawable(context.getResources(), scaledImg);
                result.setBounds(0, 0, scaledImg.getWidth(), scaledImg.getHeight());

                // update the existing drawable
                imageDrawable.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
                imageDrawable.drawable = result;
            } else if (bitmapWidth != width) {
                try {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // Example: target 900 and a 1200×800 bitmap give factor 0.75 and a 900×600
                    // image; narrower bitmaps are enlarged the same way.
                    float scaleFactor = (float)width/ (float)w;

                    // A target width of zero or less, possible after the inline subtractions,
                    // changes nothing and leaves the placeholder shown.
                    if(scaleFactor > 0){
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleFactor, scaleFactor);
                         int newHeight = (int) (scaleFactor * h + 0.5);

                        Bitmap scaledImage = Bitmap.createBitmap(width, newHeight , Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(scaledImage);

                        paint.setColor(Color.WHITE);
                        canvas.drawBitmap(bitmap, matrix, paint);

                        BitmapDrawable result = new BitmapDrawable(context.getResources(),  scaledImage);
                        result.setBounds(0, 0, scaledImage.getWidth(), scaledImage.getHeight());
                        imageDrawable.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
                        imageDrawable.drawable = result;
                    }
                } catch (Exception e){
                    // Any exception while resizing shows the error image instead of the bitmap.
                    Drawable failedImage = context.getResources().getDrawable(R.mipmap.attachment_placeholder_error);
                    imageDrawable.setBounds(0, 0, failedImage.getIntrinsicWidth(), failedImage.getIntrinsicHeight());
                    imageDrawable.drawable = failedImage;
                }
            } else {
                RenlabexLog.debugIfEnabled("PicassoURLImageParser", "large width");
                BitmapDrawable result = new BitmapDrawable(context.getResources(), bitmap);
                result.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // update the existing drawable
                imageDrawable.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
                imageDrawable.drawable = result;
            }

            // Re-setting the same text makes the TextView lay out again, so the span picks up the
            // wrapper's new bounds; invalidate alone would redraw at the old size.
            textView.invalidate();
            textView.setText(textView.getText());
            // Turns off truncation so the taller content is not cut with an ellipsis.
            textView.setEllipsize(null);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            RenlabexLog.debugIfEnabled("PicassoURLImageParser", "loading of the bitmap failed");
            // Picasso passes the error drawable given in getDrawable; it gets its intrinsic bounds
            // before being wrapped.
            errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());

            // update the existing drawable
            imageDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
            imageDrawable.drawable = errorDrawable;

            textView.invalidate();
            textView.setText(textView.getText());
            textView.setEllipsize(null);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            RenlabexLog.debugIfEnabled("PicassoURLImageParser","preparing to load");
            // Picasso calls this before loading with the attachment_placeholder drawable, so the
            // text reserves that size until the bitmap arrives.
            placeHolderDrawable.setBounds(0, 0, placeHolderDrawable.getIntrinsicWidth(), placeHolderDrawable.getIntrinsicHeight());

            // update the existing drawable
            imageDrawable.setBounds(0, 0, placeHolderDrawable.getIntrinsicWidth(), placeHolderDrawable.getIntrinsicHeight());
            imageDrawable.drawable = placeHolderDrawable;

            textView.invalidate();
            textView.setText(textView.getText());
            textView.setEllipsize(null);
        }
    }

    /**
     * Helper drawable that supports having a drawable initially, but then changing what is drawn.
     */
    private class ImageDrawable extends BitmapDrawable {
        /**
         * Replaced by each target callback; while null, draw paints nothing.
         */
        protected Drawable drawable;
        /** Keeps this wrapper's target alive for as long as the text shows the wrapper. */
        private BitmapTarget target;

        @Override
        public void draw(Canvas canvas) {

            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}

/*
 * Picasso transformation that redraws a bitmap with rounded corners, inset on every side, leaving
 * the area outside the corners transparent. key() encodes both settings, so Picasso caches each
 * radius and inset combination separately.
 */
package net.renlabex.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {

    private final int cornerRadius;
    private final int inset;

    public RoundedTransformation(int cornerRadius, int inset) {
        this.cornerRadius = cornerRadius;
        this.inset = inset;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // With a 100x80 source and an inset of 4, the rounded rect covers (4,4) to (96,76), and
        // pixels outside it stay transparent in the new ARGB_8888 bitmap.
        RectF bounds = new RectF(inset, inset, source.getWidth() - inset, source.getHeight() - inset);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        // Picasso expects the source to be recycled when a transformation returns a different
        // bitmap.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + cornerRadius + ", inset=" + inset + ")";
    }
}

/*
 * Sizes an ImageView to its drawable's aspect ratio, within the bounds passed to setMaxWidth and
 * setMaxHeight. This class records those bounds for its own measuring. Exact width or height specs
 * keep the standard measurement.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that preserves the aspect ratio with respect to sizing.
 */
public class AspectRatioMaxHeightImageView extends ImageView {

	private int maxHeight;
	private int maxWidth;
	private int originalWidth;

	public int getOriginalWidth() {
		return originalWidth;
	}

	public void setOriginalWidth(int originalWidth) {
		this.originalWidth = originalWidth;
	}

	public AspectRatioMaxHeightImageView(Context context) {
		super(context);
	}

	public AspectRatioMaxHeightImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioMaxHeightImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setMaxWidth(int widthDp) {
		super.setMaxWidth(widthDp);
		maxWidth = widthDp;
	}
	
	@Override
	public void setMaxHeight(int heightDp) {
		super.setMaxHeight(heightDp);
		maxHeight = heightDp;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured first so the default size stands when there is no drawable or a dimension is
		// exact.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable d = getDrawable();
		if (d != null) {
			int chosenWidth = 0; 
			int chosenHeight = 0;
			
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			
			
			//If either width or height is exactly set, keep the default measurement
			if(widthMode==MeasureSpec.EXACTLY || heightMode ==MeasureSpec.EXACTLY) return;
			setOriginalWidth(d.getIntrinsicWidth());
			// UNSPECIFIED uses the stored maximum alone. The maxima stay 0 unless setMaxWidth and
			// setMaxHeight were called, which yields a zero-sized view.
			chosenWidth = widthMode == MeasureSpec.AT_MOST ? 
					Math.min(MeasureSpec.getSize(widthMeasureSpec), maxWidth) : maxWidth;
			
			chosenHeight = heightMode == MeasureSpec.AT_MOST? 
					Math.min(MeasureSpec.getSize(heightMeasureSpec), maxHeight) : maxHeight;
			
			int widthPx = DisplayUtils.dpToPx(d.getIntrinsicWidth());
			int heightPx = DisplayUtils.dpToPx(d.getIntrinsicHeight());
			float aspectRatio = (float)widthPx / (float)heightPx;

			//Math.max prevents small images from looking too narrow
			int fittedWidth =
					Math.min(Math.max(widthPx,getSuggestedMinimumWidth()),chosenWidth);
			// Example with converted sizes 200x100 (ratio 2), chosen bounds 300x80 and zero
			// minimums: fittedWidth is 200, height is 100, and it is clipped to 80.
			int height = (int) (fittedWidth / aspectRatio);
			height = Math.max(height, getSuggestedMinimumHeight());
			height = Math.min(height,chosenHeight);

			// Continuing the example, tentativeWidth 160 fits within 300, so the result is 160x80.
			// If a large minimum height pushes the width past chosenWidth, the height is
			// recomputed from chosenWidth instead. For instance, a minimum height of 200 with
			// bounds 300x300 gives 300x150.
			int tentativeWidth = (int) (height * aspectRatio);
			if (tentativeWidth > chosenWidth) {
				height = (int) (chosenWidth / aspectRatio);
			} else {
				chosenWidth = tentativeWidth;
			}
			setMeasuredDimension(chosenWidth, height);
		}
	}
}

/*
 * Draws its drawable clipped to a circle inside an optional border ring with an optional drop
 * shadow. The constructor reads the border and shadow settings from XML. On every draw, onDraw
 * turns the current drawable into a bitmap, scales it to the square that fits the canvas and
 * paints two concentric circles. The size found there is also what onMeasure falls back to when a
 * dimension is unconstrained.
 */
package com.selsafen.sip.media.iqdialer.ui.generic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.app.iqdialer.R;

@SuppressWarnings("all")
public class CircularImageView extends ImageView {
	private Paint imagePaint, borderPaint;
	private int size, borderWidth;
	private Bitmap image;

	public CircularImageView(final Context context, final AttributeSet attrs) {
		// Routes to the private constructor; the byte only selects that overload and is ignored.
		this(context, attrs, (byte) 0);
	}

	private CircularImageView(final Context context, final AttributeSet attrs, final byte zero) {
		super(context, attrs, R.attr.circularImageViewStyle);
		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		// Layout attributes win over the circularImageViewStyle theme attribute, and the defaults
		// passed below apply when neither sets a value.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, R.attr.circularImageViewStyle, 0);
		// The border is on unless the border attribute is false. The default width is 4dp rounded to the
		// nearest pixel: density 2.625 gives 4*2.625+0.5 = 11 px.
		if (a.getBoolean(R.styleable.CircularImageView_border, true)) {
			setBorderWidth(a.getDimensionPixelOffset(R.styleable.CircularImageView_border_width, (int) (4.0f * getContext().getResources().getDisplayMetrics().density + 0.5f)));
			setBorderColor(a.getColor(R.styleable.CircularImageView_border_color, Color.WHITE));
		}
		if (a.getBoolean(R.styleable.CircularImageView_shadow, false)) {
			// The shadow is added only when the shadow attribute is true, and it is off by default.
			setLayerType(LAYER_TYPE_SOFTWARE, borderPaint);
			borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
		}
	}

	public void onDraw(final Canvas canvas) {
		final Drawable drawable = getDrawable();
		Bitmap bitmap;
		if (drawable == null)
			bitmap = null;
		else if (drawable instanceof BitmapDrawable)
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		else {
			// A drawable that is not a bitmap is rendered at its intrinsic size into a new ARGB
			// bitmap, so the shader has pixels to sample.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			final Canvas bitmapCanvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
			drawable.draw(bitmapCanvas);
		}
		image = bitmap;
		if (image == null)
			return;
		// Uses the shorter canvas side so the circle fits; a 300x200 canvas gives a size of 200.
		size = canvas.getWidth();
		if (canvas.getHeight() < size)
			size = canvas.getHeight();
		// The image is stretched to a size-by-size square, so a non-square image loses its aspect
		// ratio; CLAMP repeats edge pixels outside that square.
		imagePaint.setShader(new BitmapShader(Bitmap.createScaledBitmap(image, size, size, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// Border circle first, then the image circle inside it
		final int radius = (size - 2 * borderWidth) / 2;
		// With size 200 and borderWidth 11, radius is 89 and the center is 100, so the border
		// circle has radius 96 and the image circle radius 85; integer division drops odd halves.
		canvas.drawCircle(radius + borderWidth, radius + borderWidth, (size - 2 * borderWidth) / 2 + borderWidth - 4.0f, borderPaint);
		canvas.drawCircle(radius + borderWidth, radius + borderWidth, (size - 2 * borderWidth) / 2 - 4.0f, imagePaint);
	}

	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int defaultSize;
		// EXACTLY and AT_MOST both take the offered width; an unconstrained spec falls back to the
		// last drawn size, which is 0 before the first draw.
		if ((defaultSize = MeasureSpec.getMode(widthMeasureSpec)) == MeasureSpec.EXACTLY || defaultSize == MeasureSpec.AT_MOST)
			defaultSize = MeasureSpec.getSize(widthMeasureSpec);
		else
			defaultSize = size;
		int default_ = MeasureSpec.getMode(heightMeasureSpec);
		if (default_ != MeasureSpec.EXACTLY && default_ != MeasureSpec.AT_MOST)
			default_ = size;
		else
			default_ = MeasureSpec.getSize(heightMeasureSpec);
		// Two extra pixels are added to the measured height.
		setMeasuredDimension(defaultSize, default_ + 2);
	}

	public void setBorderColor(final int color) {
		if (borderPaint != null)
			borderPaint.setColor(color);
		invalidate();
	}

	/**
	 * The width changes both circle radii, so layout and redraw are both requested.
	 */
	public void setBorderWidth(final int borderWidth) {
		this.borderWidth = borderWidth;
		requestLayout();
		invalidate();
	}
}

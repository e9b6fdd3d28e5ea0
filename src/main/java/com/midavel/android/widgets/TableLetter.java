/*
 * Draws the large letter overlay that the side bar shows while a finger is on it. Each draw paints
 * a translucent black rounded rectangle sized from the layout params, then the current letter in
 * white, centred, at a size fitted to the layout width by Utils.getSizeFitText. The letter starts
 * as '0'. Callers set it with setLetter and must invalidate afterwards to see it.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;

public class TableLetter extends View {
	private char mLetter;
	// A copy of the screen density.
	private float mDensite = AppActivity.instance.mDisplayController.getScaleFactor();

	public TableLetter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLetter = '0';
	}

	public TableLetter(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLetter = '0';
	}

	public TableLetter(Context context) {
		super(context);
		// Only this constructor gives the view a solid black background; the other two leave the
		// default.
		setBackgroundColor(Color.BLACK);
		mLetter = '0';
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint indexbarPaint = new Paint();
		indexbarPaint.setColor(Color.BLACK);
		indexbarPaint.setAlpha(57);
		indexbarPaint.setAntiAlias(true);

		// Sized from the layout params rather than the measured size, so layout params must be
		// assigned before the first draw.
		RectF letterRect = new RectF(0, 0, getLayoutParams().width, getLayoutParams().height);
		canvas.drawRoundRect(letterRect, 5 * mDensite, 5 * mDensite, indexbarPaint);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));
		paint.setTextSize(Utils.getSizeFitText(String.valueOf(mLetter), getLayoutParams().width));
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline sits one fifth of the measured height above the bottom; for a height of 100
		// it is at y 80.
		canvas.drawText(String.valueOf(mLetter), getMeasuredWidth() / 2, getMeasuredHeight() - (getMeasuredHeight() / 5), paint);
		paint.setColor(Color.GRAY);
		super.onDraw(canvas);
	}

	public void setLetter(char letter) {
		mLetter = letter;
	}
}

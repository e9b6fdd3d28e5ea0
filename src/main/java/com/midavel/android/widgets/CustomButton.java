/*
 * A Button that paints itself instead of relying on the platform drawing. It draws either a flat
 * square style, with an optional separator line and a tinted overlay while pressed, or a
 * background drawable inset by a margin. An optional icon and a label are then centred side by
 * side on top. onTouchEvent tracks a pushed flag that onDraw uses to apply the darkening filter.
 * updateContentBounds places the icon bounds and the text baseline; it runs on size changes and
 * when an icon or background is set, and does nothing while the view has zero size.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Button;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.classes.ButtonSetting;

public class CustomButton extends Button {
	private String text = "";
	private ButtonSetting.Position _position = ButtonSetting.Position.RIGHT;
    private boolean isSquare = false;
    private Drawable background = null;
    private Drawable icon = null;

    private boolean pushed = false;

	private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint backgroundPaint = new Paint();

    private final Rect textBounds = new Rect();
    private final Point textPosition = new Point();

    public boolean isSlidingPanelButton = false;

    /**
     * One shared filter, applied to the background and to the text only while the button is
     * pushed.
     */
    private static final ColorFilter DARKEN_COLOR_FILTER = new LightingColorFilter(0xFF888888, 0x000001);

    /**
     * All three margins come from dimension resources read once in the constructor. The background
     * and content margins are clamped to zero or more; the text margin is not clamped.
     */
    private final int backgroundMargin;
    private final int contentMargin;
    private final int textLeftMargin;

    private final boolean drawSeparator;
    private final int separatorColor;

    public CustomButton(Context context, Boolean _isSquare, ButtonSetting.Position _align, String _text) {
		super(context);

		isSquare = _isSquare;
        _position = _align;
		text = _text;

        drawSeparator = AppActivity.instance.getAppConfig().buttons.useButtonSeparator;
        separatorColor = AppActivity.instance.getAppConfig().buttons.squareButtonSeparatorColor;

        backgroundMargin = Math.max(0, (int) AppActivity.instance.getResources().getDimension(R.dimen.customButtonBackgroundMargin));
        // Includes the background margin, so icon and text always sit inside the inset background
        // area.
        contentMargin = backgroundMargin + Math.max(0, (int) AppActivity.instance.getResources().getDimension(R.dimen.customButtonContentMargin));
        textLeftMargin = (int) AppActivity.instance.getResources().getDimension(R.dimen.customButtonTextLeftMargin);

        setTextColor(AppActivity.instance.getAppConfig().buttons.textColor);

		textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

		textPaint.setStrokeWidth(1);
		textPaint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
        textPaint.setAntiAlias(true);

        updateContentBounds();
	}

    @Override
    public void setTextColor(int textColor) {
		textPaint.setColor(textColor);
        invalidate();
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Starts from the current state, so events not listed below, such as moves, keep the
        // pushed flag unchanged.
        boolean pushed2 = pushed;

		switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pushed2 = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_HOVER_EXIT:
                pushed2 = false;
                break;
        }

        // Redraws only when the pushed state actually flips, not on every move event.
        if (pushed2 != pushed) {
            pushed = pushed2;
            invalidate();
        }

        // The superclass still handles clicks and press state, but true is returned for every
        // event, so the button consumes all touches.
        super.onTouchEvent(event);
		return true;
	}

	@Override
	public void onDraw(Canvas iCanvas) {
        super.onDraw(iCanvas);

        // Clears the platform background on each draw so only the custom painting below is
        // visible.
        setBackgroundColor(Color.TRANSPARENT);

        if (isSquare) {
            if (drawSeparator) {
                linePaint.setColor(separatorColor);
                linePaint.setStrokeWidth(2);

                // A button aligned right gets the separator on its left edge (x = 0); any other
                // alignment gets it on the right edge.
                if (_position == ButtonSetting.Position.RIGHT) {
                    iCanvas.drawLine(0, 0, 0, getHeight(), linePaint);
                } else {
                    iCanvas.drawLine(getWidth(), 0, getWidth(), getHeight(), linePaint);
                }
            }

            backgroundPaint.setColor(Color.TRANSPARENT);
            // The pushed colour is parsed from a string resource on every draw, then drawn at
            // alpha 100 with the darkening filter. When not pushed, the rectangle is fully
            // transparent and leaves no mark.
            if (pushed) {
                backgroundPaint.setColor(Color.parseColor(getContext().getString(R.string.btn_square_push_color)));
                backgroundPaint.setAlpha(100);
                backgroundPaint.setFilterBitmap(true);
                backgroundPaint.setColorFilter(DARKEN_COLOR_FILTER);
            } else {
                backgroundPaint.setColorFilter(null);
            }
            iCanvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        } else if (background != null) {
            background.setColorFilter(pushed ? DARKEN_COLOR_FILTER : null);
            background.draw(iCanvas);
        }

        if (icon != null) {
            icon.draw(iCanvas);
        }

		// The label is drawn at the baseline computed by updateContentBounds, so a label set
		// before the first layout stays unplaced until the size is known.
		if (text != null && text.length() > 0) {
            if (pushed) {
                textPaint.setFilterBitmap(true);
                textPaint.setColorFilter(DARKEN_COLOR_FILTER);
            } else {
                textPaint.setColorFilter(null);
            }

            iCanvas.drawText(text, textPosition.x, textPosition.y, textPaint);
		}
	}

    /**
     * Stores a new instance made from the drawable's constant state rather than the caller's
     * object, so the bounds set later apply only to this button's copy; passing null clears the
     * icon.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
        if (this.icon != null) {
            this.icon = icon.getConstantState().newDrawable(getContext().getResources());
        }
        updateContentBounds();
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        updateContentBounds();
    }

    /**
     * Example: width 200, height 60, contentMargin 10, icon 48x24 (aspect 2). maxContentWidth is
     * 180 and iconHeight is min(40, 180) = 40, giving iconWidth 80. With textLeftMargin 8 and text
     * 60 wide, contentWidth is 148, so x = max(26, 10) = 26. The icon gets bounds (26,10,106,50)
     * and the text baseline sits at x 114.
     */
    private void updateContentBounds() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        if (icon == null && text == null) {
            return;
        }

        int contentWidth = 0;
        int iconWidth = 0;
        int iconHeight = 0;

        final int maxContentWidth = getWidth() - contentMargin*2;

        if (icon != null) {
            iconHeight = Math.min(getHeight() - contentMargin*2, maxContentWidth);

            float aspectRatio = (float) icon.getIntrinsicWidth() / (float) icon.getIntrinsicHeight();

            iconWidth = (int) (iconHeight * aspectRatio);

            iconWidth = Math.min(iconWidth, maxContentWidth);
            iconHeight = (int) (iconWidth / aspectRatio);

            contentWidth += iconWidth;
        }

        if (text != null) {
            // isSlidingPanelButton is read only here, so changing it takes effect at the next
            // recalculation, not at the next draw.
            int textSize = isSlidingPanelButton ? 13 : 15;
            textPaint.setTextSize(textSize * AppActivity.instance.mDisplayController.getScaleFactor());

            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            contentWidth += textLeftMargin + textBounds.width();
        }

        // Centres the content horizontally but never starts closer to the left edge than
        // contentMargin; content wider than the view overflows to the right.
        int x = Math.max((getWidth() - contentWidth) / 2, contentMargin);

        if (icon != null) {
            int y = (getHeight() - iconHeight) / 2;
            icon.setBounds(x, y, x + iconWidth, y + iconHeight);
            x += iconWidth;
        }

        if (text != null) {
            // Puts the baseline at the bottom of a box of the text's measured height centred
            // vertically. For height 60 and text bounds 20 high, the offset is 20 and the baseline
            // y is 40.
            int textOffset = (getHeight() - textBounds.height()) / 2;
            textPosition.set(textLeftMargin + x, getHeight() - textOffset);
        }

        if (background != null) {
            background.setBounds(backgroundMargin, backgroundMargin, getWidth() - backgroundMargin, getHeight() - backgroundMargin);
        }
    }

    /**
     * The drawable must be non-null with a constant state, and layout params must already be
     * assigned. The explicit bounds below replace whatever updateContentBounds just set.
     */
    public void setBg(Drawable drawable) {
        background = drawable.getConstantState().newDrawable(getContext().getResources());

        updateContentBounds();

        background.setBounds(backgroundMargin, backgroundMargin, backgroundMargin + getBackgroundWidth(), backgroundMargin + getBackgroundHeight());
    }

    /**
     * Uses the layout params width, not the measured width; MATCH_PARENT and WRAP_CONTENT are
     * negative constants, so they yield 0 here.
     */
    private int getBackgroundWidth() {
        return Math.max(0, getLayoutParams().width - backgroundMargin*2);
    }

    private int getBackgroundHeight() {
        return Math.max(0, getLayoutParams().height - backgroundMargin*2);
    }

    private int getIconAreaWidth() {
        return Math.max(0, getLayoutParams().width - contentMargin*2);
    }

    private int getIconAreaHeight() {
        return Math.max(0, getLayoutParams().height - contentMargin*2);
    }
}

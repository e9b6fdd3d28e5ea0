/*
 * Draws one dot per page of the attached ViewPager's adapter, outlined, with the current page's
 * dot filled. setViewPager registers this view as the pager's page-change listener and seeds
 * currentPage, and onPageSelected then keeps it current and redraws. Measuring and drawing both
 * work from the adapter's page count and the density-scaled radius. With no pager or adapter the
 * count is 0, so the width is only the padding and nothing is drawn, though the height still makes
 * room for one dot.
 */
package com.midavel.android.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager's adapter, with the current page's dot filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final float RADIUS_DP = 4f;

    private final float radius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = context.getResources().getDisplayMetrics().density;
        // The radius is 4 dp in pixels: at density 2 it is 8 px, which makes the dot spacing 24
        // px.
        radius = RADIUS_DP * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        // The stroke is never thinner than 1 px, so outlines stay visible at low densities such as
        // 0.75.
        strokePaint.setStrokeWidth(Math.max(1f, density));
    }

    /**
     * Follows the pager's page changes from now on and shows initialPosition as current.
     */
    public void setViewPager(ViewPager pager, int initialPosition) {
        // The previous pager is unhooked so that its page changes stop moving this indicator.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(initialPosition);
        // setCurrentItem reports no page change when the pager is already at that position, so
        // currentPage is set here as well.
        currentPage = initialPosition;
        // A new adapter can have a different page count, and with it a different measured width.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        final PagerAdapter adapter = viewPager.getAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    /** Distance between the centres of neighbouring dots. */
    private float getDotSpacing() {
        return radius * 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getPageCount();
        // For 3 pages at radius 8 and no padding: 2 × 24 + 16 + 2 = 66 px. resolveSize then lets
        // an exact or at-most spec from the parent override this.
        final int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + (count > 0 ? (count - 1) * getDotSpacing() + 2 * radius + 2 : 0));
        final int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getPageCount();
        if (count == 0) {
            return;
        }
        final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float rowWidth = (count - 1) * getDotSpacing();
        // rowWidth spans the first to the last dot centre, so the row is centred. With width 100,
        // no padding and 3 dots, rowWidth is 48, startX is 26, and the centres fall at 26, 50 and
        // 74.
        final float startX = getPaddingLeft() + (contentWidth - rowWidth) / 2;
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; ++i) {
            final float centerX = startX + i * getDotSpacing();
            canvas.drawCircle(centerX, centerY, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the filled dot moves; the size stays the same, so a redraw is enough.
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

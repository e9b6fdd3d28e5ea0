/*
 * A vertical alphabet index bar for a ListView. Each draw pulls the index characters from the
 * adapter and divides the available height into one row per character. It paints the letters in a
 * rounded translucent strip. A touch maps its y coordinate to a row, scrolls the list to that
 * letter's section and shows the TableLetter overlay. setListView and setLetter must be called
 * before touches arrive, and the touch mapping uses the row height computed by the most recent
 * draw.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.midavel.android.AppActivity;
import com.midavel.android.adapters.ListAdapter;

public class SideBar extends View {
	private char[] mL;
	private TableLetter mLetter;
	private int mHeight;
	/**
	 * The letter last jumped to, kept so that dragging within the same row does not reselect the
	 * list repeatedly.
	 */
	private char mCurrentPosition;
	private ListView mList;
	private Rect mCurrentRect;
	// Cyrillic letters; index letters outside this set are drawn in gray
	private String mCyrillicAlphabet = "АБВГДЕЁЖЗИКЛМНОПРСТУХФЦЧЩШЭЮЯЫ";
	private SectionIndexer mSectionIndexter = null;
	// A copy of the screen density.
	private float mDensite = AppActivity.instance.mDisplayController.getScaleFactor();
	private Boolean mFingerisDown = false;
	/**
	 * Row height in pixels; 30 is only used until the first draw recomputes it.
	 */
	private int m_nItemHeight = 30;

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		mL = new char[0];
	}

	/**
	 * Set list view
	 *
	 * @param _list Instance of ListView.
	 */
	public void setListView(ListView _list, ListAdapter listAdapter) {
		mList = _list;
		mSectionIndexter = listAdapter;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean intercepted = false;
		super.onTouchEvent(event);
		// Returns false, leaving the touch unconsumed, while the adapter is loading or there are
		// no letters.
		if (((ListAdapter) mSectionIndexter).isLoading() || mL.length == 0)
			return intercepted;

		final int y = (int) event.getY();
		// Example: with rows 30 px high, y = 100 gives row 3. Rows past the end clamp to the last
		// letter, and a finger dragged well above the bar clamps to row 0.
		final int idx = y / m_nItemHeight;
		final int position;

		if (idx >= mL.length) {
			position = mL.length - 1;
		} else if (idx < 0) {
			position = 0;
		} else {
			position = idx;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN ||
			event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (mSectionIndexter == null) {
				mSectionIndexter = (SectionIndexer) mList.getAdapter();
			}
			// The letter character itself is passed as the section; a result of -1 means there is
			// no section for it, so the touch is consumed without scrolling.
			int pos = mSectionIndexter.getPositionForSection(mL[position]);

			if (pos == -1) {
				return true;
			}

			// A down event always reselects, while a move reselects only when the row letter
			// changes. The list position is shifted past any header views.
			if (mCurrentPosition != mL[position] || event.getAction() != MotionEvent.ACTION_MOVE) {
				mCurrentPosition = mL[position];
				mFingerisDown = true;
				mList.setSelection(pos + mList.getHeaderViewsCount());
				mLetter.setLetter(mL[position]);
				mLetter.setVisibility(View.VISIBLE);
				mLetter.invalidate();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mLetter.setVisibility(View.GONE);
			mFingerisDown = false;
		}

		intercepted = true;
		return intercepted;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		ListAdapter tmpAdapter = (ListAdapter) mSectionIndexter;
		if (tmpAdapter != null) {
			// The index is refreshed from the adapter on every draw, so a value given to setL is
			// replaced once an adapter is attached.
			mL = tmpAdapter.getIndexData();
		}

        if(mL.length == 0)
            return;

		Paint indexbarPaint = new Paint();
		indexbarPaint.setColor(Color.BLACK);
		indexbarPaint.setAlpha(86);
		indexbarPaint.setAntiAlias(true);

		RectF letterRect = new RectF(5, 5, canvas.getWidth() - 5, canvas.getHeight() - 5);

		canvas.drawRoundRect(letterRect, 7 * mDensite, 7 * mDensite, indexbarPaint);

		Paint paint = new Paint();
		canvas.setDensity((int) mDensite);

		paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);

		Boolean skip = false;

		int cutindex = 0;

		paint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));
		paint.setStrokeWidth(1);
		paint.setTextAlign(Paint.Align.CENTER); // Letters are centered horizontally
        // Two 10 px insets are reserved. For example, a canvas 500 px high with 26 letters gives
        // 480 / 26 = 18 px rows, so text size 13.
        if (mL.length > 0)
		    m_nItemHeight = (canvas.getHeight() - 20) / mL.length;

        paint.setTextSize(18);

		if (m_nItemHeight <= 25) { // if the items are small, shrink the text to fit
			paint.setTextSize(m_nItemHeight - 5);
		}


		// At 10 px or less, rows are fixed at 20 px and only the first cutindex letters are drawn.
		// Touch mapping then also uses 20 px.
		if (m_nItemHeight <= 10) { // if the size is too small, we'll show less characters
			skip = true;
			paint.setTextSize(15);
			m_nItemHeight = 20;
			// Example: a canvas 220 px high with 30 letters gives 6 px rows, so rows become 20 px
			// and 200 / 20 = 10 letters are drawn.
			cutindex = (canvas.getHeight() - 20) / m_nItemHeight;
		}

        float widthCenter = getMeasuredWidth() / 2;
        for (int i = 0; i < mL.length; i++){
            paint.setColor(Color.WHITE);
            if (!mCyrillicAlphabet.contains(String.valueOf(mL[i]).toUpperCase()))
                paint.setColor(Color.DKGRAY);

            if (i >= cutindex && skip)
                canvas.drawText(" ", widthCenter, 4, paint); // if the character can't be shown, display space only
            else {
                // Row i has its baseline at (i + 1) * rowHeight + 5; with 18 px rows the first two
                // letters sit at 23 and 41.
                if(i == 0)
                    canvas.drawText(String.valueOf(mL[i]), widthCenter, m_nItemHeight + 5 + m_nItemHeight * i, paint);
                else
                    canvas.drawText(String.valueOf(mL[i]), widthCenter, m_nItemHeight + 5 + m_nItemHeight * i, paint);
            }
        }
	}

	public void setLetter(TableLetter letter) {
		mLetter = letter;
	}

	/**
	 * Only lasts until the next draw when an adapter is attached.
	 */
	public void setL(char[] l) {
		mL = l;
	}
}

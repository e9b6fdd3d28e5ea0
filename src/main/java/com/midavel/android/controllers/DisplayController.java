/*
 * Reads the default display's pixel size and density in configure and serves them, along with
 * derived popup sizes and screen checks that read the live configuration on each call. The cached
 * values stay zero until configure runs.
 */
package com.midavel.android.controllers;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;

import com.google.inject.Singleton;

@Singleton
public class DisplayController extends Controller {
    /**
     * Display size in pixels, filled by configure; the full-size fields receive the same values.
     */
    private int mWidth;
    private int mHeight;
    private int mFullHeight;
    private int mFullWidth;
    private float scaleFactor;

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
    
    public int getFullWidth() {
    	return mFullWidth;
    }
    
    public int getFullHeight() {
    	return mFullHeight;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Width minus a ninth, with integer division: a width of 1080 gives 1080 - 120 = 960.
     */
    public int getPopupWidth() {
        return mWidth - mWidth/9;
    }

    /**
     * Height minus a quarter: a height of 1920 gives 1920 - 480 = 1440.
     */
    public int getPopupHeight() {
        return mHeight - mHeight/4;
    }

    @Override
    public void configure() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        mHeight = displaymetrics.heightPixels;
        mWidth = displaymetrics.widthPixels;

        // Pixels per dp, for example 2.0 on an xhdpi screen.
        scaleFactor = getActivity().getResources().getDisplayMetrics().density;

        mFullHeight = displaymetrics.heightPixels;
        mFullWidth = displaymetrics.widthPixels;
    }

    /**
     * Fills r with the window's visible frame, read fresh from the decor view on each call.
     */
    public Rect getAndroidSystemRect() {
        Rect r = new Rect();
        Window w = getActivity().getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        return r;
    }

    /**
     * @return true if large or xlarge screen
     */
    public boolean isLarge() {
        int screenSize = getScreenSizeConfiguration();
        return screenSize == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE ;
    }

    public boolean isOrientationLandscape() {
        return getActivity().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Masks screenLayout down to its size class, which isLarge compares with LARGE and XLARGE.
     */
    public int getScreenSizeConfiguration() {
        return getActivity().getResources().getConfiguration().screenLayout &
                android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}

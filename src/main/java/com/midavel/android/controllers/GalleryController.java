/*
 * Shows a screen-sized popup carousel of photos over the current web page. configure creates the
 * popup once, sizes it from the activity's DisplayController and makes any outside touch dismiss
 * it; show then inflates a fresh pager and indicator on each call, selects the photo whose url
 * matches default_photo, and anchors the popup to the current page's web view. rebuild resizes the
 * existing popup without showing it, and rebuildShow displays it again at the same anchor.
 */
package com.midavel.android.controllers;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.gallery.CirclePageIndicator;
import com.midavel.android.gallery.GalleryPagerAdapter;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Singleton;

@Singleton
public class GalleryController extends Controller {

    private PopupWindow mWindow;
    private ViewPager imageViewPager;
    private CirclePageIndicator imageViewIndicator;

    /**
     * Input to show: the photos paged in array order and the url to open on; defaults are an empty
     * array and an empty string.
     */
    public static class Parameters {
        public GalleryPagerAdapter.Photo[] photos = new GalleryPagerAdapter.Photo[]{};
        public String default_photo = "";
    }

    @Override
    public void configure() {
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        mWindow = new PopupWindow(getActivity());
        // PopupWindow handles outside touches and dismissal reliably only when it has a background
        // drawable.
        mWindow.setBackgroundDrawable(new BitmapDrawable());
        mWindow.setTouchable(true);
        mWindow.setOutsideTouchable(true);

        // With setOutsideTouchable on, outside touches arrive as ACTION_OUTSIDE and are consumed
        // after dismissing; other events return false so the pager content still gets its swipes.
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mWindow.dismiss();
                    return true;
                }

                return false;
            }
        });

        SliderContext sliderContext = ((SliderContext) getActivity());

        // Reads the controller from the activity, so the activity must be a SliderContext whose
        // mDisplayController is set.
        mWindow.setWidth(sliderContext.mDisplayController.getWidth());
        mWindow.setHeight(sliderContext.mDisplayController.getHeight());
    }

    public boolean isShowing() {
        return (mWindow != null && mWindow.isShowing());
    }

    /**
     * Does nothing until configure has created the popup.
     */
    public void show(final Parameters parameters) {
        if (mWindow != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SliderContext activity = (SliderContext) getActivity();

                    // Any failure while inflating or wiring the pager is printed and swallowed;
                    // the popup is still shown afterwards with whatever content was set.
                    try {
                        LinearLayout imageGalleryLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.image_gallery, null);

                        imageViewPager = (ViewPager) imageGalleryLayout.findViewById(R.id.pager);
                        imageViewIndicator = (CirclePageIndicator) imageGalleryLayout.findViewById(R.id.indicator);

                        mWindow.setContentView(imageGalleryLayout);

                        GalleryPagerAdapter adapter = new GalleryPagerAdapter(parameters.photos);
                        imageViewPager.setAdapter(adapter);
                        // Keeps two pages on each side of the current one alive.
                        imageViewPager.setOffscreenPageLimit(2);

                        imageViewIndicator.setViewPager(imageViewPager, 0);

                        // Linear search for the first photo whose url equals default_photo, e.g.
                        // urls [a, b, c] with default "b" gives 1; no match leaves -1 and the
                        // pager stays on page 0.
                        int currentItemPos = -1;
                        for (int i = 0; i < parameters.photos.length; i++) {
                            if (parameters.photos[i].url.equals(parameters.default_photo)) {
                                currentItemPos = i;
                                break;
                            }
                        }

                        if (currentItemPos >= 0) {
                            imageViewPager.setCurrentItem(currentItemPos);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Rect displayRectangle = new Rect();
                    Window window = getActivity().getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                    mWindow.setAnimationStyle(R.style.Animation);

                    // The popup appears only when the current page is a WebViewFragment, anchored
                    // to its web view at the top; otherwise the content is set but nothing is
                    // shown.
                    if (activity.getNavigator().getCurrentPage() instanceof WebViewFragment) {
                        final WebViewFragment current = (WebViewFragment) activity.getNavigator().getCurrentPage();

                        mWindow.showAtLocation(current.getWeb(), Gravity.TOP, 0, 0);
                    }
                }
            });
        }
    }

    /**
     * Applies the current DisplayController size to the existing popup; it does not show it, and
     * rebuildShow does that.
     */
    public void rebuild() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SliderContext activity = (SliderContext) getActivity();

                mWindow.setWidth(activity.mDisplayController.getWidth());
                mWindow.setHeight(activity.mDisplayController.getHeight());

                Rect displayRectangle = new Rect();
                Window window = getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                mWindow.setAnimationStyle(R.style.Animation);
            }
        });
    }

    /**
     * Runs on the calling thread, unlike show, so callers must already be on the UI thread and
     * configure must have run.
     */
    public void rebuildShow() {
        SliderContext activity = (SliderContext) getActivity();

        if (activity.getNavigator().getCurrentPage() instanceof WebViewFragment) {
            final WebViewFragment current = (WebViewFragment) activity.getNavigator().getCurrentPage();

            mWindow.showAtLocation(current.getWeb(), Gravity.TOP, 0, 0);
        }
    }

    public void hide() {
        mWindow.dismiss();
    }
}

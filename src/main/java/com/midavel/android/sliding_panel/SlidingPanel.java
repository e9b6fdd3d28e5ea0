/*
 * Provides a strip of JS-defined buttons that slides down from above a content view, as tall as
 * the action bar. The constructor inflates the panel, registers it for config changes and as the
 * touch interface of the given user, and parks it off screen; attachTo then adds it to a
 * container. show and hide animate the panel's translation between minus its height and 0. In
 * sticky mode the content is pushed by its top margin. Otherwise the content is translated with
 * the panel, and touch drags move both, settling to fully shown or hidden on release. Button
 * changes requested from JS are posted to the UI thread.
 */
package com.midavel.android.sliding_panel;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.classes.ButtonSetting;
import com.midavel.android.classes.CustomButtonFactory;
import com.midavel.android.utils.MathUtils;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.CustomButton;

import org.json.JSONObject;

public class SlidingPanel implements AppConfig.ConfigurationObserver, SlidingPanelTouchInterface {
    private ViewGroup panel = null;
    private ViewGroup panelButtonArea = null;

    /**
     * When sticky, the touch handlers do nothing and the content is shifted by margin rather than
     * translation.
     */
    private boolean isSticky = true;

    /**
     * Every touch handler tests this first, so drags have no effect while the panel is hidden.
     */
    private boolean isVisible = false;

    private final AppActivity activity;
    private final WebViewFragment owner;
    private final View contentView;

    private final CustomButtonFactory buttonFactory;
    private final int animationDuration;

    public interface TouchInterfaceUser {
        void setSlidingPanelTouchInterface(SlidingPanelTouchInterface slidingPanelTouchInterface);
    }

    public SlidingPanel(AppActivity activity, WebViewFragment owner, View contentView, TouchInterfaceUser touchInterfaceUser) {
        this.activity = activity;
        this.owner = owner;

        this.contentView = contentView;

        buttonFactory = new CustomButtonFactory(activity);

        // Registered before the panel exists; touch callbacks arriving now do nothing because
        // isVisible is still false and is tested before panel is used.
        touchInterfaceUser.setSlidingPanelTouchInterface(this);

        animationDuration = activity.getResources().getInteger(R.integer.slidingPanelAnimationDurationMilliseconds);

        panel = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.sliding_panel, null);
        // The height is read now and read again in show(), which re-applies these params so the
        // panel matches the action bar at showing time.
        panel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getHeight()));

        panelButtonArea = (ViewGroup) panel.findViewById(R.id.buttonArea);

        AppActivity.instance.getAppConfig().registerConfigurationObserver(this);
        // Applies the initial background color; panel is already assigned, so the null check
        // inside passes.
        onAppConfigChanged();

        putOffScreen();
    }

    public void attachTo(ViewGroup contentView) {
        ViewUtils.show(panel, contentView);
    }

    public void show() {
        isVisible = true;
        panel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getHeight()));
        panel.requestLayout();
        slideOnScreen();
    }

    public void hide() {
        isVisible = false;
        slideOffScreen();
    }

    private Interpolator getInterpolator() {
        return new LinearInterpolator();
    }

    private void slideOnScreen() {
        // Sticky mode sets the margin at once to the full height; only non-sticky mode animates
        // the content down with the panel.
        animateView(panel, 0);

        if (isSticky())
            setContentTopMargin(getHeight());
        else
            animateView(contentView, getHeight());
    }

    private void slideOffScreen() {
        animateView(panel, -getHeight());

        // Example with height 100: scrollY 0 and translationY 100 gives -100, clamped to 0;
        // scrollY 150 and translationY 0 gives 150, clamped to 100.
        int newContentViewTranslationY = MathUtils.constrain(contentView.getScrollY() - (int) contentView.getTranslationY(), 0, getHeight());

        if (isSticky())
            setContentTopMargin(newContentViewTranslationY);
        else
            animateView(contentView, newContentViewTranslationY);
    }

    private void animateView(View view, int to) {
        view.animate()
                .setDuration(animationDuration)
                .translationY(to)
                .setInterpolator(getInterpolator())
                .start();
    }

    private void setContentTopMargin(int topMargin) {
        // The cast requires the content view to sit in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.topMargin = topMargin;
        contentView.setLayoutParams(layoutParams);
    }

    public void putOffScreen() {
        // Instant and unanimated; it resets the content's translation but leaves any top margin
        // set in sticky mode.
        panel.setTranslationY(-getHeight());
        contentView.setTranslationY(0);
    }

    // >>>>> as js callback receiver

    public void clear() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JS callbacks may arrive off the UI thread, so view changes here and in addButton
                // are posted to it.
                panelButtonArea.removeAllViews();
            }
        });
    }

    public void addButton(final JSONObject buttonParameters) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ButtonSetting buttonSettings = new ButtonSetting(buttonParameters);
                final CustomButton button = buttonFactory.createJsCallbackButton(buttonSettings, owner);
                // Zero width with weight 1 lets the buttons share the area's width equally.
                button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                button.setTextColor(AppActivity.instance.getAppConfig().slidingPanel.textColor);
                button.isSlidingPanelButton = true;
                panelButtonArea.addView(button);
            }
        });
    }

    // <<<<<

    public void setSticky(boolean isSticky) {
        this.isSticky = isSticky;
    }

    public boolean isSticky() {
        return isSticky;
    }

    public int getHeight() {
        // Read on every call, so positions and clamps follow the action bar's current height.
        return activity.mActionBarController.getActionBar().getHeight();
    }

    public static SlidingPanel get(Fragment fragment) {
        // Returns null for any fragment that is not a WebViewFragment.
        return fragment instanceof WebViewFragment
                ? ((WebViewFragment)fragment).getSlidingPanel()
                : null;
    }

    // >>>>> config change

    @Override
    public void onAppConfigChanged() {
        if (panel != null)
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    panelButtonArea.setBackgroundColor(AppActivity.instance.getAppConfig().slidingPanel.backgroundColor);
                }
            });
    }

    // <<<<<

    // >>>>> sliding as touch event handler

    private void slideBy(int deltaY) {
        // Clamped to [-height, 0]: with height 100, translation -30 and delta -90, the sum -120
        // becomes -100.
        panel.setTranslationY(MathUtils.constrain((int) panel.getTranslationY() + deltaY, -getHeight(), 0));
    }

    @Override
    public void onTouchDown() {
        if (isVisible && !isSticky) {
            // Stops running slides so the drag continues from the current position instead of
            // fighting an animation.
            panel.animate().cancel();
            contentView.animate().cancel();
        }
    }

    @Override
    public void onTouchUpOrCancel() {
        if (isVisible && !isSticky)
            settle();
    }

    private void settle() {
        // With height 100, translation -50 slides on and -51 slides off; integer division makes
        // height 101 use -50 as well.
        if (panel.getTranslationY() >= -getHeight() / 2)
            slideOnScreen();
        else
            slideOffScreen();
    }

    @Override
    public void onTouchMove(int deltaY) {
        if (isVisible && !isSticky) {
            slideBy(deltaY);
            // The content follows the finger, clamped to [0, height] like the panel.
            contentView.setTranslationY(MathUtils.constrain((int) contentView.getTranslationY() + deltaY, 0, getHeight()));
        }
    }

    // <<<<<
}

/*
 * Turns a ButtonSetting into a sized CustomButton, choosing a fixed-width small layout or a
 * text-fitted wide layout according to the setting's format. Both paths read the shared button
 * config from AppActivity, scale its sizes to pixels by display density, and pick a background in
 * the same order. With stretching on, a nine-patch is cut from the configured image; with it off,
 * the raw image is used. The built-in btn_background drawable is the fallback.
 * createJsCallbackButton adds a click handler that ties the button to a web fragment.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.NinePatchBitmapFactory;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.CustomButton;

public class CustomButtonFactory {
    private final Context context;
    private final static int SMALL_BUTTON_WIDTH = 50;
    private final static int BUTTON_PADDING = 25;

    public CustomButtonFactory(Context context) {
        this.context = context;
    }
    public CustomButton createButton(ButtonSetting buttonSettings) {
        return (buttonSettings.format == ButtonSetting.Format.WIDE) ? GetWideButton(buttonSettings) : GetSmallButton(buttonSettings);
    }

    public CustomButton createJsCallbackButton(ButtonSetting buttonSettings, WebViewFragment fragment) {
        CustomButton result = createButton(buttonSettings);
        result.setOnClickListener(BitrixMobile.createJsButtonHandler(buttonSettings, fragment));
        return result;
    }

    private CustomButton GetSmallButton(ButtonSetting buttonSettings) {

        float scale = context.getResources().getDisplayMetrics().density;
        AppConfig.Buttons config = AppActivity.instance.getAppConfig().buttons;

        int height = (int)config.buttonHeight;
        int width = (int)config.buttonWidth;
        boolean useSquare = config.useSquareButtons;

        CustomButton item = new CustomButton(context, useSquare, buttonSettings.position, buttonSettings.text);

        // Square buttons always use the 50-unit width, as does a configured width of zero or less.
        if(width<=0 || useSquare) {
            width = SMALL_BUTTON_WIDTH;
        }

        // Width is rounded to the nearest pixel while height is truncated; e.g. width 45 at
        // density 1.5 gives 67.5 + 0.5, so 68 px.
        RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams((int)(width*scale + 0.5f), (int)(height*scale));
        item.setLayoutParams(itemLayoutParams);
        item.setIcon(new BitmapDrawable(context.getResources(), buttonSettings.icon));

        Drawable buttonBackgroundImage = null;

        if(config.stretchable.flag) {
            if (config.mainBackgroundImage != null) {
                int l;
                int t;
                int r;
                int b;

                // A stretch position of zero or less falls back to the image centre, and r and b
                // make a one-pixel stretch box; e.g. a 40x30 image with no positions gives l=20,
                // t=15, r=21, b=16.
                l = (int)((config.stretchable.mainPositionHorizontal > 0) ? config.stretchable.mainPositionHorizontal : config.mainBackgroundImage.getWidth()/2);
                t = (int)((config.stretchable.mainPositionVertical > 0) ? config.stretchable.mainPositionVertical : config.mainBackgroundImage.getHeight()/2);
                r = l + 1;
                b = t + 1;

                buttonBackgroundImage = NinePatchBitmapFactory.createNinePatchDrawable(item.getResources(), config.mainBackgroundImage, l, t, r, b, Utils.createUniqueName("drawable"));
            }
        }
        else {
            buttonBackgroundImage = new BitmapDrawable(config.mainBackgroundImage);
        }

        // Reached when stretching is on and no background image is configured, or when the
        // nine-patch factory returns null.
        if (buttonBackgroundImage == null) {
            buttonBackgroundImage = item.getResources().getDrawable(R.drawable.btn_background);
        }

        item.setBg(buttonBackgroundImage);

        return item;
    }

    private CustomButton GetWideButton(ButtonSetting buttonSettings) {

        AppConfig.Buttons config = AppActivity.instance.getAppConfig().buttons;

        boolean useSquare = config.useSquareButtons;

        CustomButton item = new CustomButton(context, useSquare, buttonSettings.position, buttonSettings.text);

        float scale = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint();
        Rect bounds = new Rect();

        // Text is measured at 15 times the display controller's scale factor; a null text leaves
        // bounds empty, so the width is padding only.
        paint.setTextSize(15 * AppActivity.instance.mDisplayController.getScaleFactor());

        if (buttonSettings.text != null) {
            paint.getTextBounds(buttonSettings.text, 0, buttonSettings.text.length(), bounds);
        }

        // The cast binds before the division, so the padding is half the configured width, falling
        // back to 25 when that is zero or less.
        int width = (int) config.buttonWidth/2;
        int height = (int) config.buttonHeight;

        if(width <= 0) {
            width = BUTTON_PADDING;
        }

        // Width is text width plus scaled padding plus 15 px; e.g. text 40 px wide, buttonWidth 60
        // and density 2 give 40 + 30*2 + 15 = 115 px.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams((int)(bounds.width()+ width*scale + 15), (int)(height*scale));
        item.setLayoutParams(lParams);

        Drawable buttonBackgroundImage = null;

        if(config.stretchable.flag) {
            if (config.mainBackgroundImage != null) {
                int l;
                int t;
                int r;
                int b;

                // Unlike the small button, the stretch positions are used as given, with no
                // fallback to the image centre.
                l = (int)config.stretchable.mainPositionHorizontal;
                t = (int)config.stretchable.mainPositionVertical;
                r = l + 1;
                b = t + 1;

                buttonBackgroundImage = NinePatchBitmapFactory.createNinePatchDrawable(item.getResources(), config.mainBackgroundImage, l, t, r, b, Utils.createUniqueName("drawable"));
            }
        }
        else {
            buttonBackgroundImage = new BitmapDrawable(config.mainBackgroundImage);
        }

        if (buttonBackgroundImage == null) {
            buttonBackgroundImage = item.getResources().getDrawable(R.drawable.btn_background);
        }

        item.setBg(buttonBackgroundImage);

        return item;
    }

}

package com.midavel.android.controllers;

import com.midavel.android.app_config.AppConfig;
import com.midavel.android.app_config.AppConfigIo;
import com.midavel.android.context.SliderContext;
import com.midavel.android.functional.Fn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Loads the activity's AppConfig: the built-in layers (R.raw.base_app_config and R.raw.app_config)
 * and, on each start, the server settings layer. Server loads run off the UI thread, one at a
 * time, because remote bitmaps may be fetched and the config observers post to the UI thread
 * themselves.
 */
public class AppConfigHelper {
    private final SliderContext context;
    private final AppConfig appConfig;
    private final SplashScreenController splashController;
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private volatile JSONObject serverSettings = new JSONObject();

    public AppConfigHelper(SliderContext context, AppConfig appConfig, SplashScreenController splashController) {
        this.context = context;
        this.appConfig = appConfig;
        this.splashController = splashController;
    }

    /**
     * A config with the two built-in layers only; runs on the calling thread.
     */
    public static AppConfig loadBuiltin(SliderContext context) {
        final AppConfig appConfig = new AppConfig();
        new AppConfigIo(context).load(appConfig, new JSONObject(), null);
        return appConfig;
    }

    /**
     * Applies the server settings (null counts as none) over the built-in layers, then sets up
     * the activity's interface and calls callback (may be null) on the UI thread. The splash
     * shows its loader meanwhile; setupInterface hides it.
     */
    public void load(final JSONObject settings, final Fn.VoidProcedure callback) {
        serverSettings = settings != null ? settings : new JSONObject();
        splashController.showPopupLoader(null);
        apply(new Runnable() {
            @Override
            public void run() {
                context.setupInterface();
                if (callback != null) {
                    callback.call();
                }
            }
        });
    }

    /**
     * Applies the last loaded settings again, with the splash and its loader shown meanwhile,
     * then calls callback (may be null) on the UI thread.
     */
    public void reload(final Fn.VoidProcedure callback) {
        splashController.show();
        splashController.showPopupLoader(null);
        apply(new Runnable() {
            @Override
            public void run() {
                splashController.hidePopupLoader();
                splashController.hide();
                if (callback != null) {
                    callback.call();
                }
            }
        });
    }

    private void apply(final Runnable onUiThreadAfter) {
        final JSONObject settings = serverSettings;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                new AppConfigIo(context).load(appConfig, settings, null);
                context.runOnUiThread(onUiThreadAfter);
            }
        });
    }
}

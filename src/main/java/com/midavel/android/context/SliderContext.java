/*
 * Hosts the app's main screen: a toolbar, a main web page shown through a Navigator, and optional
 * left and right drawers holding web pages. onCreate configures the injected controllers, loads
 * the built-in AppConfig and looks up the views. setupInterface, which needs mEventStartApp to be
 * set first, then builds the drawer pages, applies the slider lock settings, adds the main page
 * and hides the splash screen. The activity also observes AppConfig, so onAppConfigChanged
 * repaints the toolbar and root backgrounds whenever the config changes, and once immediately
 * during setupInterface.
 */
package com.midavel.android.context;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.app.AppStarter;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.classes.ButtonSetting;
import com.midavel.android.classes.CustomButtonFactory;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.controllers.AppConfigHelper;
import com.midavel.android.controllers.DisplayController;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.controllers.GalleryController;
import com.midavel.android.controllers.JsSelectPickerController;
import com.midavel.android.controllers.NotificationController;
import com.midavel.android.controllers.PassVarConroller;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.android.events.EventStartApp;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.AdapterHelper;
import com.midavel.android.helpers.CordovaPlugins;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.activity.RoboActionBarActivity;
import roboguice.event.EventManager;

public class SliderContext extends RoboActionBarActivity implements AppConfig.ConfigurationObserver {
    /**
     * Static and not assigned in this class; onCreate performs its setup only while it is null.
     */
    public static AppActivity instance = null;

    @Inject
    public Pref mPref;
    @Inject
    public App mApp;
    @Inject
    public EventManager mEventManager;

    @Inject
    public CordovaPlugins mCordovaPlugins;

    @Inject
    public PassVarConroller mPassVarConroller;

    @Inject
    public DisplayController mDisplayController;

    @Inject
    public SplashScreenController mSplashController;

    @Inject
    public DrawerLayoutController drawerController;

    @Inject
    public ActionBarController mActionBarController;

    @Inject
    public JsSelectPickerController mJsSelectPickerController;

    @Inject
    public NotificationController mNotificationController;

    @Inject
    public AdapterHelper mAdapterHelper;

    @Inject
    public GalleryController mGalleryController;

    @Inject
    public AppStarter mAppStarter;

    protected AppConfigHelper mAppConfigHelper;
    private FrameLayout rootContainer;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private FrameLayout rightDrawer;
    private FrameLayout leftDrawer;

    private Navigator navigator;

    /**
     * Creates the left menu button added in setupInterface.
     */
    private final CustomButtonFactory buttonFactory = new CustomButtonFactory(this);

    private AppConfig appConfig;

    protected EventStartApp mEventStartApp;


    /**
     * Created on first use and refreshed on every call, so each caller gets a navigator with
     * updated views.
     */
    public Navigator getNavigator() {
        if (navigator == null) {
            navigator = new Navigator(this);
        }

        navigator.updateViews();

        return navigator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views, config and helper fields are only set inside this branch; when it is skipped they
        // stay null and methods that use them fail.
        if (instance == null) {
            // Hardware acceleration is requested only on Android versions that offer the flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }

            this.mDisplayController.configure();
            this.drawerController.configure();
            this.mSplashController.configure();
            // The helper is built from the loaded config and the splash controller, so the config
            // must be loaded first; reloadAppConfig depends on this helper.
            this.appConfig = AppConfigHelper.loadBuiltin(this);
            this.mAppConfigHelper = new AppConfigHelper(this, this.appConfig, this.mSplashController);

            this.rootContainer = (FrameLayout) this.findViewById(R.id.rootContainer);
            this.toolbar = (Toolbar)  this.findViewById(R.id.new_actionbar);
            // The toolbar becomes the support action bar before the action bar controller is
            // configured, and setupInterface later shows or hides it.
            this.setSupportActionBar(this.toolbar);

            this.mActionBarController.configure();
            this.mGalleryController.configure();
            this.mNotificationController.configure();
            this.mJsSelectPickerController.configure();


            this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
            this.leftDrawer = (FrameLayout) this.findViewById(R.id.left_drawer);
            this.rightDrawer = (FrameLayout) this.findViewById(R.id.right_drawer);

            // Both drawers stay locked until setupInterface enables them from the start event.
            this.drawerController.lockDrawers();
        }
    }

    /**
     * Re-runs display configuration and rebuilds size-dependent parts after a rotation or similar
     * change; an open gallery is hidden and shown again so it picks up the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.mDisplayController.configure();
        this.getNavigator().updateContextMenuSizes();
        this.mGalleryController.rebuild();
        this.mSplashController.rebuild();

        if(this.mGalleryController.isShowing()){
            this.mGalleryController.hide();
            this.mGalleryController.rebuildShow();
        }
    }

    public Toolbar getToolbar(){
        return this.toolbar;
    }

    public DrawerLayout getDrawerLayout(){
        return this.drawerLayout;
    }

    /**
     * Only the exact string "leftDrawer" picks the left drawer; any other string gives the right
     * one, and a null side throws.
     */
    public FrameLayout getDrawerView(String side){
        return side.equals("leftDrawer") ? this.leftDrawer : this.rightDrawer;
    }

    public AppConfig getAppConfig(){
        return this.appConfig;
    }

    public void reloadAppConfig(Fn.VoidProcedure postCallback){
        this.mAppConfigHelper.reload(postCallback);
    }

    /**
     * All work runs on the UI thread of AppActivity.instance, and mEventStartApp must already hold
     * the start URLs.
     */
    public void setupInterface(){
        final SliderContext context = this;

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Thrown inside the UI-thread runnable, so the failure appears there and not at
                // the call site.
                if(mEventStartApp == null){
                    throw new NullPointerException("mEventStartApp");
                }

                // A drawer is enabled whenever its URL is present, even in the cases below where
                // no drawer page is created for it.
                if(mEventStartApp.left != null){
                    drawerController.enableLeftDrawer();
                }
                if(mEventStartApp.right != null){
                    drawerController.enableRightDrawer();
                }

                mSplashController.hidePopupLoader();

                // Without an action bar the window also goes fullscreen.
                if(getResources().getBoolean(R.bool.useActionBar)){
                    getSupportActionBar().show();
                } else {
                    final View decorView = getWindow().getDecorView();
                    final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);

                    getSupportActionBar().hide();
                }

                // Registers for later config changes and applies the current config at once.
                getAppConfig().registerConfigurationObserver(context);
                onAppConfigChanged();

                ButtonSetting b = new ButtonSetting("menu");
                b.position = ButtonSetting.Position.LEFT;
                mActionBarController.addView(ActionBarController.ButtonType.LEFT, buttonFactory.createButton(b));

                // Clicking the menu button opens the left drawer; the left page re-sets this
                // listener when it finishes loading.
                if(mActionBarController != null && mActionBarController.getLeftButton() != null){
                    mActionBarController.getLeftButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            drawerController.openLeft();
                        }
                    });
                }

                // A new start replaces the drawer pages of an earlier one.
                for (Fragments.ItemType side : new Fragments.ItemType[] {Fragments.ItemType.LEFT, Fragments.ItemType.RIGHT}) {
                    // Earlier pages are removed from the fragment store and unregistered from the
                    // JS event bus before new ones are made, so old pages stop receiving events.
                    final ArrayList<Fragment> earlier = drawerController.getFragments().get().remove(side);
                    for (Fragment page : earlier != null ? earlier : new ArrayList<Fragment>())
                        BitrixMobile.getJsEventbus().unregister(page);
                }

                WebViewFragment lf = null;
                WebViewFragment rf = null;
                // Pages are created only in two cases: main, left and right give both drawer
                // pages, and main with left gives only the left one. A right URL without a left
                // one creates no page.
                if(mEventStartApp.main != null && mEventStartApp.left != null && mEventStartApp.right != null) {
                    lf = new WebViewFragment(UrlRecognizer.getFinalURL(mEventStartApp.left), AppActivity.instance);
                    lf.setOnFinishListener(new WebViewFragment.onLoadFinishListener() {
                        @Override
                        public void onLoadFinish(WebView wv) {
                            mActionBarController.getLeftButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    drawerController.openLeft();
                                }
                            });
                        }
                    });
                    drawerController.getFragments().addForType(Fragments.ItemType.LEFT, lf);
                    rf = new WebViewFragment(UrlRecognizer.getFinalURL(mEventStartApp.right), AppActivity.instance);
                    drawerController.getFragments().addForType(Fragments.ItemType.RIGHT, rf);
                }
                else if(mEventStartApp.main != null && mEventStartApp.left != null) {
                    lf = new WebViewFragment(UrlRecognizer.getFinalURL(mEventStartApp.left), AppActivity.instance);
                    lf.setOnFinishListener(new WebViewFragment.onLoadFinishListener() {
                        @Override
                        public void onLoadFinish(WebView wv) {
                            mActionBarController.getLeftButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    drawerController.openLeft();
                                }
                            });
                        }
                    });
                    drawerController.getFragments().addForType(Fragments.ItemType.LEFT, lf);
                }

                // The drawer pages get the JS events too, like the pages added to the navigator.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (lf != null) {
                    BitrixMobile.getJsEventbus().register(lf);
                    ft.replace(R.id.left_drawer, lf, "left");
                }
                if (rf != null) {
                    BitrixMobile.getJsEventbus().register(rf);
                    ft.replace(R.id.right_drawer, rf, "right");
                }

                AppConfig.Slider sliderConfig = getAppConfig().slider;

                // A drawer that the slider config disables is locked by the app; enabled drawers
                // are unlocked.
                drawerController.setAppLockLeftDrawer(!sliderConfig.enableLeft);
                drawerController.setAppLockRightDrawer(sliderConfig.enableRight ? false : true);
                drawerController.unlockLeftDrawer(sliderConfig.enableLeft);
                drawerController.unlockRightDrawer(sliderConfig.enableRight);

                // The transaction goes on the back stack and is committed even if the activity
                // state was already saved, in which case the change can be lost on restore.
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();

                WebViewFragment main = new WebViewFragment(UrlRecognizer.getFinalURL(mEventStartApp.main), AppActivity.instance);

                // The main page's style flag comes from the site map of the currently selected
                // server.
                boolean bx24ModernStyle = mPref.getSiteMap(mPref.getServer()).isModernB24Style();
                main.setBx24ModernStyleFlag(bx24ModernStyle);

                getNavigator().addPage(main);

                // The splash screen is hidden only after the main page has been added.
                mSplashController.hide();
            }
        });
    }


    /**
     * The background drawable is built on the calling thread from the navigation bar color, image
     * and large-screen image, and only the view updates run on the UI thread.
     */
    @Override
    public void onAppConfigChanged() {
        final AppConfig.ControllerSettings.NavigationBarBackground navigationBackground =
                this.getAppConfig().controllerSettings.navigationBarBackground;
        final Drawable navigationBackgroundDrawable =
                AppConfig.createBackgroundConsideringLargeScreens(
                        AppActivity.instance.getResources(),
                        navigationBackground.color,
                        navigationBackground.image, navigationBackground.imageLarge);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidCompatibility.setViewBackground(toolbar, navigationBackgroundDrawable);

                // Background for navigation bar and for content is identical
                if (!getPackageName().equals("com.midavel.market.developers")) {
                    // Skipped for one specific package name, whose root container keeps its own
                    // background.
                    AndroidCompatibility.setViewBackground(rootContainer, navigationBackgroundDrawable);
                }

            }
        });
    }
}

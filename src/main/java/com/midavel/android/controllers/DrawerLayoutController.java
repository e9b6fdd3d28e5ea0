/*
 * Coordinates a two-sided drawer layout owned by the hosting activity, deciding whether each side
 * may be opened or swiped from three flags: whether the side was enabled, an app-level lock and a
 * user-level lock. configure must run first, because it captures the activity as a SliderContext
 * and inflates the main layout, and every later drawer call goes through that activity's
 * DrawerLayout and drawer views. Lock, unlock, open and close changes are posted to the UI thread,
 * while the open and lock queries read the layout directly on the calling thread. Each private
 * helper compares its argument only with LEFT_DRAWER, so any other string acts on the right side.
 */
package com.midavel.android.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;

@Singleton
public class DrawerLayoutController extends Controller {

    /**
     * Keys handed to the private helpers and to the activity's getDrawerView to pick a side.
     */
    public static final String LEFT_DRAWER = "leftDrawer";
    public static final String RIGHT_DRAWER = "rightDrawer";

    private SliderContext activity;
    /**
     * App and user locks are kept apart, and either one alone keeps a side locked closed whenever
     * unlockLeftDrawer, unlockRightDrawer or unlockDrawers runs.
     */
    private boolean appLockLeftDrawer;
    private boolean appLockRightDrawer;
    private boolean userLockLeftDrawer;
    private boolean userLockRightDrawer;
    /**
     * Both start false, so neither side can be opened or unlocked until enableLeftDrawer or
     * enableRightDrawer runs; nothing in this class sets them back to false.
     */
    private boolean isExistLeftDrawer;
    private boolean isExistRightDrawer;

    @Inject
    public DisplayController mDisplayController;

    @Override
    public void configure() {
        // Kept for every later call: each helper dereferences this field, so configure must have
        // run with a non-null activity before any drawer method is used.
        activity = (SliderContext) getActivity();

        if (activity != null) {
            activity.setContentView(R.layout.main);
        }
    }

    /**
     * Returns a fragment only when exactly one LEFT fragment is registered and it is a
     * WebViewFragment; no fragments, several, or another fragment type all give null.
     */
    public WebViewFragment getLeft() {
        ArrayList<Fragment> items = getFragments().getForType(Fragments.ItemType.LEFT);
        if (items != null && items.size() == 1) {
            Fragment item = items.get(0);
            if (item instanceof WebViewFragment)
                return (WebViewFragment) item;
        }
        return null;
    }

    public WebViewFragment getRight() {
        ArrayList<Fragment> items = getFragments().getForType(Fragments.ItemType.RIGHT);
        if (items != null && items.size() == 1) {
            Fragment item = items.get(0);
            if (item instanceof WebViewFragment)
                return (WebViewFragment) item;
        }
        return null;
    }

    private boolean isAppLockLeftDrawer() {
        return appLockLeftDrawer;
    }

    private boolean isAppLockRightDrawer() {
        return appLockRightDrawer;
    }

    /**
     * Only records the flag; the layout changes on the next unlock call, e.g.
     * setAppLockLeftDrawer(true) followed by unlockDrawers() locks the left side closed even
     * though it is enabled.
     */
    public void setAppLockLeftDrawer(boolean appLockLeftDrawer) {
        this.appLockLeftDrawer = appLockLeftDrawer;
    }

    public void setAppLockRightDrawer(boolean appLockRightDrawer) {
        this.appLockRightDrawer = appLockRightDrawer;
    }

    private boolean isUserLockLeftDrawer() {
        return userLockLeftDrawer;
    }

    private boolean isUserLockRightDrawer() {
        return userLockRightDrawer;
    }

    public void setUserLockLeftDrawer(boolean userLockLeftDrawer) {
        this.userLockLeftDrawer = userLockLeftDrawer;
    }

    public void setUserLockRightDrawer(boolean userLockRightDrawer) {
        this.userLockRightDrawer = userLockRightDrawer;
    }

    private boolean isExistLeftDrawer() {
        return isExistLeftDrawer;
    }

    private boolean isExistRightDrawer() {
        return isExistRightDrawer;
    }

    public void enableLeftDrawer() {
        isExistLeftDrawer = true;
    }

    public void enableRightDrawer() {
        isExistRightDrawer = true;
    }

    /**
     * Opens only when the side is enabled and the layout currently reports it unlocked; that lock
     * mode is read synchronously, while the open itself is posted to the UI thread.
     */
    public void openLeft() {
        if (isExistLeftDrawer() && !isLeftDrawerLocked()) {
            openDrawer(LEFT_DRAWER);
        }
    }

    public void openRight() {
        if (isExistRightDrawer() && !isRightDrawerLocked()) {
            openDrawer(RIGHT_DRAWER);
        }
    }

    public boolean isOpenLeft() {
        return isOpenDrawer(LEFT_DRAWER);
    }

    public boolean isOpenRight() {
        return isOpenDrawer(RIGHT_DRAWER);
    }

    /**
     * Unlocks only when all four hold: side enabled, no app lock, no user lock and enable true;
     * any other case locks it closed, so passing false always locks.
     */
    public void unlockLeftDrawer(boolean enable) {
        if (isExistLeftDrawer() && !isAppLockLeftDrawer() && !isUserLockLeftDrawer() && enable) {
            unlockSpecificDrawer(LEFT_DRAWER);
        } else {
            lockSpecificDrawer(LEFT_DRAWER);
        }
    }

    public void unlockRightDrawer(boolean enable) {
        if (isExistRightDrawer() && !isAppLockRightDrawer() && !isUserLockRightDrawer() && enable) {
            unlockSpecificDrawer(RIGHT_DRAWER);
        } else {
            lockSpecificDrawer(RIGHT_DRAWER);
        }
    }

    public void closeSliders() {
        closeDrawers();
    }

    /**
     * Locks both sides closed whatever the flags say; a later unlockDrawers applies the flags
     * again per side.
     */
    public void lockDrawers() {
        lockSpecificDrawer(LEFT_DRAWER);
        lockSpecificDrawer(RIGHT_DRAWER);
    }

    /**
     * Applies the unlockLeftDrawer/unlockRightDrawer rule with enable true to each side on its
     * own, e.g. left enabled with a user lock and right enabled with no locks leaves left locked
     * closed and right unlocked.
     */
    public void unlockDrawers() {
        if (isExistLeftDrawer() && !isAppLockLeftDrawer() && !isUserLockLeftDrawer()) {
            unlockSpecificDrawer(LEFT_DRAWER);
        } else {
            lockSpecificDrawer(LEFT_DRAWER);
        }

        if (isExistRightDrawer() && !isAppLockRightDrawer() && !isUserLockRightDrawer()) {
            unlockSpecificDrawer(RIGHT_DRAWER);
        } else {
            lockSpecificDrawer(RIGHT_DRAWER);
        }
    }


    private boolean isLeftDrawerLocked() {
        return isDrawerLocked(LEFT_DRAWER);
    }

    private boolean isRightDrawerLocked() {
        return isDrawerLocked(RIGHT_DRAWER);
    }


    private void lockSpecificDrawer(final String drawer) {
        // DrawerLayout changes are made on the main thread; runOnUiThread runs the task at once
        // when already on it. LOCK_MODE_LOCKED_CLOSED closes the drawer and stops it from being
        // swiped open.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawer.equals(LEFT_DRAWER)) {
                    activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                            activity.getDrawerView(LEFT_DRAWER));
                } else {
                    activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                            activity.getDrawerView(RIGHT_DRAWER));
                }
            }
        });
    }

    private void unlockSpecificDrawer(final String drawer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawer.equals(LEFT_DRAWER)) {
                    activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                            activity.getDrawerView(LEFT_DRAWER));
                } else {
                    activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                            activity.getDrawerView(RIGHT_DRAWER));
                }
            }
        });
    }

    private void openDrawer(final String drawer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawer.equals(LEFT_DRAWER)) {
                    activity.getDrawerLayout().openDrawer(activity.getDrawerView(LEFT_DRAWER));
                } else {
                    activity.getDrawerLayout().openDrawer(activity.getDrawerView(RIGHT_DRAWER));
                }
            }
        });
    }

    private void closeDrawers() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getDrawerLayout().closeDrawers();
            }
        });
    }

    /**
     * Every mode other than LOCK_MODE_UNLOCKED counts as locked, so openLeft and openRight act
     * only when the layout explicitly reports the side unlocked.
     */
    private boolean isDrawerLocked(String drawer) {
        boolean answer = true;
        if (drawer.equals(LEFT_DRAWER)) {
            if (activity.getDrawerLayout().getDrawerLockMode(activity.getDrawerView(LEFT_DRAWER)) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                answer = false;
            }
        } else {
            if (activity.getDrawerLayout().getDrawerLockMode(activity.getDrawerView(RIGHT_DRAWER)) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                answer = false;
            }
        }

        return answer;
    }

    /**
     * Reads the open state directly on the calling thread rather than posting, since a result has
     * to be returned.
     */
    private boolean isOpenDrawer(String drawer) {
        if (drawer.equals(LEFT_DRAWER)) {
            return activity.getDrawerLayout().isDrawerOpen(activity.getDrawerView(LEFT_DRAWER));
        } else {
            return activity.getDrawerLayout().isDrawerOpen(activity.getDrawerView(RIGHT_DRAWER));
        }
    }
}

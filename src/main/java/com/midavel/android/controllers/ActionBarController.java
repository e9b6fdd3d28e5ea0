/*
 * Builds and drives a custom action bar view. configure inflates the layout, caches its title,
 * description, logo, context-menu icon and notifications views, installs the root as the support
 * action bar's custom view and hides that bar. Pages push their left and right buttons through
 * addButtons, which for modern-style web and list pages moves the right button into the page's
 * bottom panel instead. The title, description, icon and callback setters post their view changes
 * to the UI thread. setNotificationUrl mounts popup fragments for chat and notifications into the
 * bar and registers them under the TOP type, so clearInformers can find them later. Most methods
 * use the views cached by configure, so it has to run first.
 */
package com.midavel.android.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.ButtonPopupFragment;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.IFragment;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * The Guice singleton scope makes one instance hold the cached views and the current buttons,
 * shared by every class that gets it injected.
 */
@Singleton
public class ActionBarController extends Controller {
    /**
     * Selects which side addView aligns a button to and which button field it replaces.
     */
    public enum ButtonType {
        LEFT,
        RIGHT
    }

    /**
     * Root of the inflated action bar layout, set in configure; setNotificationsGravity looks up
     * the chat and info containers inside it.
     */
    View mActionBar;

    /**
     * The buttons currently attached to the custom view, or null when none is shown; addView and
     * the remove methods write them on the UI thread.
     */
    private Button leftButton;
    private Button rightButton;
    /**
     * Last gravity applied by setNotificationsGravity, either "right" or "center"; it stays null
     * until one of them is set, and being static it outlives this instance.
     */
    public static String gravityNotifications;

    /**
     * Reads the notifications row directly, so configure must have found that view.
     */
    public int getNotificationsVisibility() {
        return mNotifications.getVisibility();
    }
    
    @Override
    public void configure() {
        // Inflated without a parent; the support action bar adopts it below as its custom view.
        mActionBar = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar, null);
        if (mActionBar != null) {
            this.titleBar = ((LinearLayout) mActionBar.findViewById(R.id.titleLayout));
            this.logoTitle = ((ImageView) mActionBar.findViewById(R.id.logoTitle));
            this.mTitle = ((TextView) mActionBar.findViewById(R.id.pageTitle));
            this.pageDescription = ((TextView) mActionBar.findViewById(R.id.pageDescription));
            this.contextMenuIcon = ((ImageView) mActionBar.findViewById(R.id.contextMenuIcon));
            this.mNotifications = (LinearLayout) mActionBar.findViewById(R.id.notifications);
            // The activity is assumed to be a SliderContext; the custom view is enabled, but the
            // bar itself stays hidden until something else shows it.
            SliderContext activity = (SliderContext) getActivity();
            activity.getSupportActionBar().setCustomView(mActionBar);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
            activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
            activity.getSupportActionBar().hide();
        }
        // Runs even when inflation returned null, dropping any TOP popup fragments left from an
        // earlier setup.
        clearInformers();
    }

    /**
     * Syncs the bar with a page's buttons: the left button is set only off the primary layer, and
     * the right button goes either to the bar or to the page's bottom panel.
     */
    public void addButtons(IFragment page) {
        SliderContext activity = (SliderContext) getActivity();
        // On the primary layer the left button is not touched, so whatever button is already there
        // stays.
        if (!activity.getNavigator().isOnPrimaryLayer()) {
            activity.mActionBarController.setLeftButton(page.getButtons().getLeft());
        }

        Button pageRightButton = page.getButtons().getRight();
        if (pageRightButton != null) {
            if (page instanceof WebViewFragment) {
                WebViewFragment webFragment = (WebViewFragment) page;

                // Modern style needs the resource flag, the user preference, a non-modal page and
                // the page's own flag all to be true; a modal web page, for example, always gets
                // its button in the bar.
                boolean bx24ModernStyle = getActivity().getResources().getBoolean(R.bool.usingModernStyleFlag)
                        && activity.mPref.getModernStyleFlag()
                        && !webFragment.isModal()
                        && webFragment.getBx24ModernStyleFlag();

                if (bx24ModernStyle) {
                    // The bar copy is dropped before the page shows the button in its bottom
                    // panel, so the button does not appear in both places.
                    if (getRightButton() != null)
                        removeRightButton();
                    webFragment.setBottomPanelVisibility(true);
                    webFragment.setBottomPanelButton(pageRightButton);
                } else {
                    // When a bar button exists, the bottom panel's button is removed before the
                    // panel is hidden and the new button goes to the bar.
                    if (getRightButton() != null) {
                        webFragment.removeBottomPanelButton();
                    }
                    webFragment.setBottomPanelVisibility(false);
                    setRightButton(pageRightButton);
                }
            } else if (page instanceof ListFragment) {
                ListFragment listFragment = (ListFragment) page;

                // Same four-part test as for web pages.
                boolean bx24ModernStyle = getActivity().getResources().getBoolean(R.bool.usingModernStyleFlag)
                        && activity.mPref.getModernStyleFlag()
                        && !listFragment.isModal()
                        && listFragment.getBx24ModernStyleFlag();

                if (bx24ModernStyle) {
                    if (getRightButton() != null)
                        removeRightButton();
                    listFragment.setBottomPanelVisibility(true);
                    listFragment.addBottomPanelButtons(pageRightButton);
                } else {
                    if (getRightButton() != null) {
                        listFragment.removeBottomPanelButtons();
                    }
                    listFragment.setBottomPanelVisibility(false);
                    setRightButton(pageRightButton);
                }
            } else {
                // Pages that are neither web nor list pages always get their right button in the
                // bar.
                setRightButton(pageRightButton);
            }
        } else {
            // The page has no right button: any bottom panel state is cleared when a bar button
            // exists, and then the bar button is dropped.
            if (getRightButton() != null) {
                if (page instanceof WebViewFragment) {
                    WebViewFragment webFragment = (WebViewFragment) page;
                    webFragment.removeBottomPanelButton();
                    webFragment.setBottomPanelVisibility(false);
                } else if (page instanceof ListFragment) {
                    ListFragment listFragment = (ListFragment) page;
                    listFragment.removeBottomPanelButtons();
                    listFragment.setBottomPanelVisibility(false);
                }
            }

            removeRightButton();
        }
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    /**
     * Views cached by configure from the inflated layout; they stay null if inflation fails.
     */
    LinearLayout titleBar;

    ImageView logoTitle;
    TextView mTitle;
    TextView pageDescription;
    ImageView contextMenuIcon;
    LinearLayout mNotifications;

    /**
     * Shows the title bar on the UI thread. For one fixed package name it is shown only when the
     * current page's modern-style flag is set, and hidden otherwise.
     */
    public void showTitleBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleBar != null) {
                    // The current page is cast to IFragment, so it must implement that interface
                    // when this runs.
                    if (AppActivity.instance.getPackageName().equals("com.bitrix24.android")) {
                        boolean bx24ModernStyle = ((IFragment)AppActivity.instance.getNavigator().getCurrentPage()).getBx24ModernStyleFlag();
                        if (bx24ModernStyle)
                            titleBar.setVisibility(View.VISIBLE);
                        else
                            titleBar.setVisibility(View.GONE);
                    } else {
                        titleBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Hides the title bar on the UI thread; does nothing before configure has found the view.
     */
    public void hideTitleBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleBar != null) {
                    titleBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Only "center" and "left", in any case, have an effect; other values change nothing. The
     * params are cast to RelativeLayout.LayoutParams, so the title bar must sit inside a
     * RelativeLayout.
     */
    public void setTitleBarGravity(final String gravity) {
        if (titleBar != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gravity.equalsIgnoreCase("center")) {
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
                        // RelativeLayout.TRUE turns the rule on. Passing 0 below clears
                        // it, so the title bar falls back to its other rules.
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        titleBar.setLayoutParams(params);
                    } else if (gravity.equalsIgnoreCase("left")) {
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                        titleBar.setLayoutParams(params);
                    }
                }
            });
        }
    }

    /**
     * Applies all title state in one call; title, description and callback must be non-null,
     * because each is compared with "". An empty title hides the whole title bar, an empty
     * description hides its line, an empty callback hides the context-menu icon and a null icon
     * hides the logo.
     */
    public void setTitleBarParams(final Bitmap icon, final String title,
                                  final String description, final String callback) {
        setTitle(title);

        // Title bar visibility is decided here, apart from setTitle, which only toggles the title
        // text view.
        if (title.equalsIgnoreCase("")) {
            hideTitleBar();
        } else {
            showTitleBar();
        }

        setDescription(description);

        // Visibility is set again here because setDescription returns early when the text is
        // unchanged and then skips its own visibility update.
        if (description.equalsIgnoreCase("")){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageDescription.setVisibility(View.GONE);
                }
            });
        } else  {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageDescription.setVisibility(View.VISIBLE);
                }
            });
        }

        setTitleCallback(callback);
        setTitleIcon(icon);

        if (icon == null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logoTitle.setVisibility(View.GONE);
                }
            });
        } else  {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logoTitle.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * When the useInformers resource is true, shows the chat and notification row; outside modern
     * style the title bar is hidden while the row is shown. Unlike the setters, this runs on the
     * calling thread.
     */
    public void showActionBarInformers() {
        if (AppActivity.instance.getResources().getBoolean(R.bool.useInformers)) {
            if (titleBar != null) {
                boolean bx24ModernStyle = ((IFragment)AppActivity.instance.getNavigator().getCurrentPage()).getBx24ModernStyleFlag();
                if (!bx24ModernStyle) titleBar.setVisibility(View.GONE);
            }
            if (mNotifications != null && mNotifications.getVisibility() != View.VISIBLE) mNotifications.setVisibility(View.VISIBLE);
            // Shows the right button again together with the row.
            if (rightButton != null) rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The reverse of showActionBarInformers, but it is not gated by useInformers and leaves the
     * right button alone.
     */
    public void hideActionBarInformers() {
        if (titleBar != null) {
            boolean bx24ModernStyle = ((IFragment)AppActivity.instance.getNavigator().getCurrentPage()).getBx24ModernStyleFlag();
            if (!bx24ModernStyle)
                titleBar.setVisibility(View.VISIBLE);
        }
        if (mNotifications != null && mNotifications.getVisibility() != View.GONE) mNotifications.setVisibility(View.GONE);
    }

    public View getActionBar() {
        return mActionBar;
    }

    /**
     * The outer check avoids posting when there is nothing to remove. The inner check runs again
     * on the UI thread because an earlier posted task may already have cleared the field.
     */
    public void removeRightButton() {
        if (rightButton != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rightButton != null) {
                        ((ViewGroup) ((SliderContext) getActivity()).getSupportActionBar().getCustomView())
                                .removeView(rightButton);
                        rightButton = null;
                    }
                }
            });
        }
    }

    /**
     * A null button means remove; otherwise addView replaces the current right button.
     */
    public void setRightButton(Button right) {
        if (right == null) {
            removeRightButton();
        } else {
            addView(ButtonType.RIGHT, right);
        }
    }

    /**
     * Unlike removeRightButton, this always posts and checks the field only on the UI thread.
     */
    public void removeLeftButton() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (leftButton != null) {
                    ((ViewGroup) ((SliderContext) getActivity()).getSupportActionBar().getCustomView())
                            .removeView(leftButton);
                    leftButton = null;
                }
            }
        });
    }

    public void setLeftButton(Button left) {
        if (left == null) {
            removeLeftButton();
        } else {
            addView(ButtonType.LEFT, left);
        }
    }

    /**
     * Aligns the button to its side of the bar, then on the UI thread detaches the previous button
     * of that type and attaches the new one, so each side holds at most one button. A null button
     * does nothing.
     */
    public void addView(ButtonType type, Button button) {
        final Button current = button;
        if (current != null) {
            if (type == ButtonType.LEFT) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) current.getLayoutParams();
                // The alignment rules apply only when the button already has RelativeLayout
                // params; a button without params is added with the container's default params.
                if (params != null) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    current.setLayoutParams(params);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (leftButton != null) {
                            ((ViewGroup) ((SliderContext) getActivity()).getSupportActionBar().getCustomView())
                                    .removeView(leftButton);
                        }
                        // The field changes only inside the posted task, so getLeftButton can
                        // still return the old button until that task runs.
                        leftButton = current;
                        ((ViewGroup) ((SliderContext) getActivity()).getSupportActionBar().getCustomView())
                                .addView(leftButton);
                    }
                });
            } else if (type == ButtonType.RIGHT) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) current.getLayoutParams();
                if (params != null) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    current.setLayoutParams(params);
                }
                
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rightButton != null) {
                            ((ViewGroup) ((SliderContext) getActivity()).getSupportActionBar().getCustomView())
                                    .removeView(rightButton);
                        }
                        rightButton = current;
                        ((ViewGroup) ((SliderContext) getActivity()).getSupportActionBar().getCustomView())
                                .addView(rightButton);
                    }
                });
            }
        }
    }

    /**
     * A null image clears the logo bitmap and hides the logo.
     */
    public void setTitleIcon(final Bitmap image) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    logoTitle.setImageBitmap(image);
                    logoTitle.setVisibility(View.VISIBLE);
                } else {
                    logoTitle.setImageBitmap(null);
                    logoTitle.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * title must be non-null. The comparison reads the shown text on the calling thread, before
     * earlier posted updates may have run, and an unchanged title skips both the text and the
     * visibility update.
     */
    public void setTitle(final String title) {
        if (title.equals(mTitle.getText().toString()))
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text color is read from the app config on every update.
                mTitle.setTextColor(AppActivity.instance.getAppConfig().controllerSettings.titleColor);
                mTitle.setText(title);
                if (title.equalsIgnoreCase("")){
                    mTitle.setVisibility(View.GONE);
                } else  {
                    mTitle.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * description must be non-null; it uses the same early return and color source as setTitle.
     */
    public void setDescription(final String description) {
        if (description.equals(pageDescription.getText().toString()))
            return;
        
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageDescription.setTextColor(AppActivity.instance.getAppConfig().controllerSettings.titleColor);
                pageDescription.setText(description);
                if (description.equalsIgnoreCase("")){
                    pageDescription.setVisibility(View.GONE);
                } else  {
                    pageDescription.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * callback must be non-null. The title bar's click listener is replaced on each call and runs
     * the callback only when the current page is a WebViewFragment; an empty callback still
     * installs a listener.
     */
    public void setTitleCallback(final String callback) {
        if (callback.equalsIgnoreCase("")){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contextMenuIcon.setVisibility(View.GONE);
                }
            });
        } else  {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contextMenuIcon.setVisibility(View.VISIBLE);
                }
            });
        }

        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment current = AppActivity.instance.getNavigator().getCurrentPage();
                if (current != null && current instanceof WebViewFragment) {
                    ((WebViewFragment) current).executeCallback(callback, null);
                }
            }
        });
    }

    /**
     * Moves one container to the end of the row: "right" re-adds btnIm last and "center" re-adds
     * btnInfo last, while other values change nothing. The removal comes first because a view that
     * already has a parent cannot be added again.
     */
    public void setNotificationsGravity(final String gravity) {
        final RelativeLayout btnIm = (RelativeLayout) mActionBar.findViewById(R.id.btnIm);
        final RelativeLayout btnInfo = (RelativeLayout) mActionBar.findViewById(R.id.btnInfo);
        if (mNotifications != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gravity.equalsIgnoreCase("right")) {
                        gravityNotifications = "right";
                        mNotifications.setGravity(Gravity.RIGHT);
                        mNotifications.removeView(btnIm);
                        mNotifications.addView(btnIm);
                    } else if (gravity.equalsIgnoreCase("center")) {
                        gravityNotifications = "center";
                        mNotifications.setGravity(Gravity.CENTER);
                        mNotifications.removeView(btnInfo);
                        mNotifications.addView(btnInfo);
                    }
                }
            });
        }
    }

    /**
     * setNotificationUrl sets this flag to true after mounting the informers; in this class only
     * this setter can reset it.
     */
    public void setAlreadyInit(boolean isAlreadyInit) {
        mAlreadyInit = isAlreadyInit;
    }
    public boolean isAlreadyInit() {
        return mAlreadyInit;
    }
    boolean mAlreadyInit;

    /**
     * Makes the row visible, clears the old informers, then mounts a popup fragment into btnIm or
     * btnInfo for each non-null, non-empty URL. commitAllowingStateLoss lets the commit run after
     * the activity has saved its state, at the cost of losing the change if that state is
     * restored.
     */
    public void setNotificationUrl(final String chatUrl,
                                   final String notificationsUrl) {
        if (mNotifications != null) {
            mNotifications.setVisibility(View.VISIBLE);
            clearInformers();

            if (chatUrl != null && !chatUrl.isEmpty()) {
                ButtonPopupFragment imFragment = new ButtonPopupFragment(AppActivity.instance);
                Bundle bundle = new Bundle();
                // Passes the resolved page URL, a type tag and two badge drawables to the popup
                // through its arguments.
                bundle.putString("page", UrlRecognizer.getFinalURL(chatUrl));
                bundle.putString("type", "chat");
                bundle.putInt("badge_on", R.drawable.ic_im_on);
                bundle.putInt("badge_empty", R.drawable.ic_im);
                imFragment.setArguments(bundle);

                // Registered under TOP so that clearInformers on a later call can find it.
                getFragments().addForType(Fragments.ItemType.TOP, imFragment);

                FragmentTransaction fragmentTransaction = AppActivity.instance.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.btnIm, imFragment);
                // Added to the back stack, so a back press can undo the replacement.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            }
            if (notificationsUrl != null && !notificationsUrl.isEmpty()) {
                ButtonPopupFragment popupFragment = new ButtonPopupFragment(AppActivity.instance);
                Bundle bundle = new Bundle();
                bundle.putString("page", UrlRecognizer.getFinalURL(notificationsUrl));
                bundle.putString("type", "notification");
                bundle.putInt("badge_on", R.drawable.ic_info_on);
                bundle.putInt("badge_empty", R.drawable.ic_info);
                popupFragment.setArguments(bundle);
                getFragments().addForType(Fragments.ItemType.TOP, popupFragment);
                FragmentTransaction fragmentTransaction = AppActivity.instance.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.btnInfo, popupFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            }
            // Also gated by useInformers; when that flag is false, the row made visible above
            // stays visible and the title bar is untouched.
            showActionBarInformers();
            if (rightButton != null) {
                rightButton.invalidate();
            }

            mAlreadyInit = true;
        }
    }

    /**
     * Calls onDestroyView on each TOP fragment that is a WebViewFragment, then removes TOP from
     * the collection returned by getFragments().get().
     */
    private void clearInformers() {
        ArrayList<Fragment> fragments = this.getFragments().getForType(Fragments.ItemType.TOP);
        if (fragments != null) {
            for (Fragment fragmentTop : fragments) {
                if (fragmentTop instanceof WebViewFragment) {
                    WebViewFragment wFragment = ((WebViewFragment)fragmentTop);
                    wFragment.onDestroyView();
                }
            }
            this.getFragments().get().remove(Fragments.ItemType.TOP);
        }
    }

    /**
     * url must be non-null. Fetches and decodes the image on the calling thread and blocks on the
     * network, so it belongs off the UI thread. Returns null for an empty url, for an I/O error,
     * or for data BitmapFactory cannot decode.
     */
    public Bitmap getTitleIcon(String url) {
        Bitmap icon = null;

        if (!url.equalsIgnoreCase("")) {
            try {
                URL aUrl = UrlRecognizer.get(url).getObjUrl();
                URLConnection conn = NetUtils.setupUrlConnection(aUrl);
                InputStream is = conn.getInputStream();  //getting the input stream from the connection
                icon = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return icon;
    }
}

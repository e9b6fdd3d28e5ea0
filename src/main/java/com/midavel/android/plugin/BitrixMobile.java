package com.midavel.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.action_sheet.ActionSheet;
import com.midavel.android.auth.AuthForm;
import com.midavel.android.classes.ButtonSetting;
import com.midavel.android.classes.CustomButtonFactory;
import com.midavel.android.controllers.GalleryController;
import com.midavel.android.fragments.ButtonPopupFragment;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.IStartFragment;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.ContextMenu;
import com.google.common.eventbus.EventBus;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Cordova plugin: pages call its actions through cordova.exec; each action is a
 * MiscJsAPI method of this class, taking the page's arguments in order.
 */
public class BitrixMobile extends BitrixMiscCordovaPlugin {
    /**
     * An event for the pages registered on the JS event bus; they run BX.onCustomEvent(name,
     * [parameters]). parameters is the raw JS text of the arguments, or null for none.
     */
    public static class JsCustomEvent {
        public final String name;
        public String parameters = null;

        public JsCustomEvent(String name) {
            this.name = name;
        }
    }

    private static final EventBus JS_EVENTBUS = new EventBus();

    /**
     * The plugin most recently created or bound to a page.
     */
    public static BitrixMobile instance = null;

    /**
     * The page callback and web view of a running barcode scan; AppActivity.onActivityResult
     * answers them.
     */
    public static String barCodeCallback = "";
    public static CordovaWebView barcodeWebview = null;

    public BitrixMobile() {
        instance = this;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        instance = this;
    }

    public static EventBus getJsEventbus() {
        return JS_EVENTBUS;
    }

    /**
     * The page action for openBXTableImpl: settings is the table's JSON.
     */
    @MiscJsAPI
    public PluginResult openBXTable(final JSONObject settings) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    openBXTableImpl(new JSONArray().put(settings), activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Sends the native event eventName to this plugin's page as a BX event whose one argument is
     * value.
     */
    public void convertToBXEvent(boolean value, String eventName) throws JSONException {
        if (webView == null) {
            return;
        }
        final JSONArray arguments = new JSONArray();
        arguments.put(value);
        webView.sendJavascript(String.format("try{BX.onCustomEvent(%s, %s);}catch(e){}",
                JSONObject.quote(eventName), arguments.toString()));
    }

    /**
     * args = [{eventName, params}]: posts the event on the JS event bus, so every open page gets
     * it; params, when given, is its one argument.
     */
    @MiscJsAPI
    public PluginResult onCustomEvent(JSONArray args) throws JSONException {
        final JSONObject eventData = args.getJSONObject(0);
        final JsCustomEvent event = new JsCustomEvent(eventData.getString("eventName"));
        final Object params = eventData.opt("params");
        if (params != null && params != JSONObject.NULL) {
            event.parameters = params instanceof String ? JSONObject.quote((String) params) : params.toString();
        }
        getJsEventbus().post(event);
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Opens a new page: params = {url, title, description, isregister, modal, unique, data}. A
     * modal page opens on a layer of its own; a unique page whose URL is open already gets the
     * data and is switched to instead.
     */
    @MiscJsAPI
    public PluginResult addPage(final JSONObject params) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebViewFragment page = new WebViewFragment(UrlRecognizer.getFinalURL(params.optString("url")), activity);
                page.getArguments().putString("title", params.optString("title"));
                page.getArguments().putString("description", params.optString("description"));
                page.setTitle(params.optString("title"));
                page.setDescription(params.optString("description"));
                page.getArguments().putBoolean("isregister", params.optBoolean("isregister"));
                page.setIsModal(params.optBoolean("modal"));
                page.setUniqueness(params.optBoolean("unique"));
                page.setData(params.optString("data"));
                activity.getNavigator().addPage(page);
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Answers the calling page's callback with the data addPage gave it (or the data of a later
     * addPage that reused it): an object as it is, anything else as a string.
     */
    @MiscJsAPI
    public PluginResult getData(final String callback) {
        final WebViewFragment page = findCallerFragment();
        final String data = page.getData() == null ? "" : page.getData();
        page.executeCallback(callback, data.startsWith("{") ? data : JSONObject.quote(data));
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult switchToPreviousPage() {
        ((AppActivity) cordova.getActivity()).getNavigator().switchToPreviousPage();
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult removeTopPage() {
        ((AppActivity) cordova.getActivity()).getNavigator().removeTopPage();
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Sets the calling page's buttons: buttons = {left, right}, each a button's JSON ({type, name,
     * callback}); a side not given has none. A tap runs the button's callback in the page. The
     * left button shows on a modal layer only.
     */
    @MiscJsAPI
    public PluginResult addButtons(final JSONObject buttons) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        final WebViewFragment page = findCallerFragment();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CustomButtonFactory factory = new CustomButtonFactory(activity);
                page.getButtons().clear();
                if (buttons.optJSONObject("left") != null) {
                    final ButtonSetting left = new ButtonSetting(buttons.optJSONObject("left"));
                    left.position = ButtonSetting.Position.LEFT;
                    page.getButtons().setLeft(factory.createJsCallbackButton(left, page));
                }
                if (buttons.optJSONObject("right") != null) {
                    final ButtonSetting right = new ButtonSetting(buttons.optJSONObject("right"));
                    right.position = ButtonSetting.Position.RIGHT;
                    page.getButtons().setRight(factory.createJsCallbackButton(right, page));
                }
                if (activity.getNavigator().getCurrentPage() == page) {
                    activity.mActionBarController.addButtons(page);
                }
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * The calling page's title bar: params = {title, description, icon (an image URL), callback
     * (run in the page on a tap on the title)}. The icon is fetched off the UI thread.
     */
    @MiscJsAPI
    public PluginResult setTitleBarParams(final JSONObject params) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        final WebViewFragment page = findCallerFragment();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap icon = activity.mActionBarController.getTitleIcon(params.optString("icon"));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        page.setTitleIcon(icon);
                        page.setTitle(params.optString("title"));
                        page.setDescription(params.optString("description"));
                        page.setTitleCallback(params.optString("callback"));
                        if (activity.getNavigator().getCurrentPage() == page) {
                            activity.mActionBarController.setTitleBarParams(icon, page.getTitle(), page.getDescription(), page.getTitleCallback());
                        }
                    }
                });
            }
        }).start();
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Shows the informers, the chat and notifications buttons of the action bar, whose popups show
     * the given pages; an empty URL leaves that informer out.
     */
    @MiscJsAPI
    public PluginResult setNotificationUrl(final String chatUrl, final String notificationsUrl) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.mActionBarController.setNotificationUrl(chatUrl, notificationsUrl);
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * The number on the informer of type "chat" or "notification": 50 and more show "50+", less
     * than 1 hides it.
     */
    @MiscJsAPI
    public PluginResult setBadge(String type, int value) {
        for (Fragment informer : ((AppActivity) cordova.getActivity()).drawerController.getFragments().getForType(Fragments.ItemType.TOP)) {
            if (type.equals(informer.getArguments().getString("type"))) {
                ((ButtonPopupFragment) informer).setBadge(value);
            }
        }
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * The user's lock of the left drawer; it takes effect at once on the primary layer, else when
     * the modal layers close.
     */
    @MiscJsAPI
    public PluginResult setUserLockLeftDrawer(boolean lock) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        activity.drawerController.setUserLockLeftDrawer(lock);
        if (activity.getNavigator().isOnPrimaryLayer()) {
            activity.drawerController.unlockDrawers();
        }
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult setUserLockRightDrawer(boolean lock) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        activity.drawerController.setUserLockRightDrawer(lock);
        if (activity.getNavigator().isOnPrimaryLayer()) {
            activity.drawerController.unlockDrawers();
        }
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult openLeft() {
        ((AppActivity) cordova.getActivity()).drawerController.openLeft();
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Pull to refresh on the calling page: params = {enable, pullText, downText, loadText,
     * callback, action}. A pull runs the callback in the page (which answers with
     * onRefreshComplete), or reloads the page when there is none or action is "RELOAD".
     */
    @MiscJsAPI
    public PluginResult setPullSettings(JSONObject params) {
        findCallerFragment().setPullSettings(params.optBoolean("enable"), params.optString("pullText"), params.optString("downText"),
                params.optString("loadText"), params.optString("callback"), params.optString("action"));
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult onRefreshComplete() {
        findCallerFragment().onRefreshComplete();
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Shows the calling page's popup loader with the text, or the default text when it is empty.
     */
    @MiscJsAPI
    public PluginResult showPopupLoader(final String text) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findCallerFragment().showPopupLoader(text);
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult hidePopupLoader() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findCallerFragment().hidePopupLoader();
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult enableScroll(final boolean value) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findCallerFragment().enableScroll(value);
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * From now on the pages get onKeyboardWillShow/DidShow and onKeyboardWillHide/DidHide when the
     * soft keyboard shows and hides.
     */
    @MiscJsAPI
    public PluginResult setEnableCaptureKeyboard(final boolean enable) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findCallerFragment().setEnableCaptureKeyboard(enable);
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Starts the barcode scanner app; the answer {format, text, canceled} goes to the calling
     * page's callback (AppActivity.onActivityResult). With no scanner app the user is asked to
     * install one.
     */
    @MiscJsAPI
    public PluginResult barCode(String callback) {
        barCodeCallback = callback;
        barcodeWebview = webView;
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 0);
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Applies the app config again, with the splash shown meanwhile, then runs the callback in the
     * calling page.
     */
    @MiscJsAPI
    public PluginResult reloadAppConfig(final String callback) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        final WebViewFragment page = findCallerFragment();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.reloadAppConfig(new Fn.VoidProcedure() {
                    @Override
                    public void call() {
                        page.executeCallback(callback, null);
                    }
                });
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Opens a list page for the table settings in args[0]; the page calling this (the plugin's
     * web view) gets the list's callbacks.
     */
    public void openBXTableImpl(JSONArray args, AppActivity activity) throws JSONException {
        final TableSettings settings = new TableSettings(args.getJSONObject(0));

        final ListFragment.Type type;
        if (!settings.isMarkMode()) {
            type = ListFragment.Type.Web;
        } else if (settings.isMultiple()) {
            type = ListFragment.Type.Multiple;
        } else {
            type = ListFragment.Type.Single;
        }

        final ListFragment list = new ListFragment(activity, webView);
        final Bundle arguments = new Bundle();
        arguments.putString("type", type.name());
        list.setArguments(arguments);
        list.setSettings(settings);
        list.setParent(findCallerFragment());
        list.setTitle(settings.getTitle());

        // In single-select mode the row tap answers the callback; the button object only holds it.
        final JSONObject button = settings.getButton();
        if (button != null && type != ListFragment.Type.Single) {
            final ButtonSetting buttonSetting = new ButtonSetting(button);
            buttonSetting.position = ButtonSetting.Position.RIGHT;
            list.getButtons().setRight(list.createJsCallbackButton(buttonSetting));
        }

        activity.getNavigator().addPage(list);
    }

    /**
     * The page action for GalleryController.show: {photos: [{url, description}], default_photo}.
     */
    @MiscJsAPI
    public PluginResult showGallery(GalleryController.Parameters parameters) {
        ((AppActivity) cordova.getActivity()).mGalleryController.show(parameters);
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * The page action for ContextMenu.show: data is {items: [{name, icon, image, url, action}]};
     * the menu becomes the calling page's.
     */
    @MiscJsAPI
    public PluginResult showContextMenu(final JSONObject data) {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        final WebViewFragment page = findCallerFragment();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ContextMenu menu = new ContextMenu(activity, page);
                menu.setData(data);
                menu.build(true);
                page.setContextMenu(menu);
                menu.show();
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * The page action for ActionSheet.show: sheet is {id, title, buttons: [{id, title, callback}]}
     * with numeric callbacks; a tap on a button sends {index, id} to its callback.
     */
    @MiscJsAPI
    public PluginResult showActionSheet(final JSONObject sheet) {
        final WebViewFragment page = findCallerFragment();
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ActionSheet actionSheet = page.getActionSheetManager().createActionSheet(webView, sheet.optString("id"), sheet.optString("title"));
                final JSONArray buttons = sheet.optJSONArray("buttons");
                for (int i = 0; buttons != null && i < buttons.length(); i++) {
                    final JSONObject button = buttons.optJSONObject(i);
                    actionSheet.addButton(button.optString("id", null), button.optString("title"), button.optInt("callback"));
                }
                actionSheet.show();
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * The page action for the calling page's SlidingPanel: panel is {buttons, sticky, show}, each
     * optional. buttons (ButtonSetting objects) replace the panel's buttons (clear, addButton);
     * sticky goes to setSticky; show true shows the panel, false hides it.
     */
    @MiscJsAPI
    public PluginResult setSlidingPanel(final JSONObject panel) {
        final SlidingPanel slidingPanel = SlidingPanel.get(findCallerFragment());
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final JSONArray buttons = panel.optJSONArray("buttons");
                if (buttons != null) {
                    slidingPanel.clear();
                    for (int i = 0; i < buttons.length(); i++) {
                        slidingPanel.addButton(buttons.optJSONObject(i));
                    }
                }
                if (panel.has("sticky")) {
                    slidingPanel.setSticky(panel.optBoolean("sticky"));
                }
                if (panel.has("show")) {
                    if (panel.optBoolean("show")) {
                        slidingPanel.show();
                    } else {
                        slidingPanel.hide();
                    }
                }
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * A click runs the button's callback in the fragment's page.
     */
    public static View.OnClickListener createJsButtonHandler(final ButtonSetting buttonSetting, final WebViewFragment fragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonSetting.jsCallback != null) {
                    fragment.executeCallback(buttonSetting.jsCallback, null);
                }
            }
        };
    }

    /**
     * The page action for AuthForm.showInCreateMode: the start page over the app.
     */
    @MiscJsAPI
    public PluginResult showInCreateMode() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuthForm.showInCreateMode();
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * A start page's action for IStartFragment.fireStartApp: the page's start fragment starts the
     * app from the server at url and answers callbackId (a script expression); other pages have
     * none.
     */
    @MiscJsAPI
    public PluginResult fireStartApp(final String url, final String callbackId) {
        final WebViewFragment page = findCallerFragment();
        if (page instanceof IStartFragment) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((IStartFragment) page).fireStartApp(url, callbackId);
                }
            });
        }
        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * A start page's action for IStartFragment.fireStartAppWithData: the app starts from the
     * app map json that the page gives; other pages have none.
     */
    @MiscJsAPI
    public PluginResult fireStartAppWithData(final JSONObject json) {
        final WebViewFragment page = findCallerFragment();
        if (page instanceof IStartFragment) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((IStartFragment) page).fireStartAppWithData(json);
                }
            });
        }
        return new PluginResult(PluginResult.Status.OK);
    }

    private WebViewFragment findCallerFragment() {
        if (webView instanceof WebView) {
            final Fragment parent = ((WebView) webView).getParentFragment();
            if (parent instanceof WebViewFragment) {
                return (WebViewFragment) parent;
            }
        }
        return null;
    }
}

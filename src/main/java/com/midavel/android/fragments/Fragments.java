package com.midavel.android.fragments;

import android.support.v4.app.Fragment;

import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragments that live outside the page navigation, by place: TOP (action bar informers), LEFT
 * and RIGHT (drawer pages). One shared instance.
 */
@Singleton
public class Fragments {
    public enum ItemType {
        TOP, LEFT, RIGHT
    }

    private final HashMap<ItemType, ArrayList<Fragment>> items = new HashMap<ItemType, ArrayList<Fragment>>();

    /**
     * The live map; callers may remove a whole type from it.
     */
    public HashMap<ItemType, ArrayList<Fragment>> get() {
        return items;
    }

    /**
     * Null when nothing was added for the type.
     */
    public ArrayList<Fragment> getForType(ItemType type) {
        return items.get(type);
    }

    public void addForType(ItemType type, Fragment fragment) {
        ArrayList<Fragment> list = items.get(type);
        if (list == null) {
            list = new ArrayList<Fragment>();
            items.put(type, list);
        }
        list.add(fragment);
    }

    /**
     * Runs js in the web view of every WebViewFragment held here, except the page whose URL equals
     * exceptUrl (the sender; "" sends to all).
     */
    public void sendJSAllWebView(String exceptUrl, String js) {
        for (ArrayList<Fragment> list : items.values()) {
            for (Fragment fragment : list) {
                if (fragment instanceof WebViewFragment) {
                    WebViewFragment webFragment = (WebViewFragment) fragment;
                    if (exceptUrl != null && exceptUrl.length() > 0 && exceptUrl.equals(webFragment.getUrl())) {
                        continue;
                    }
                    WebView web = webFragment.getWeb();
                    if (web != null) {
                        web.sendJavascript(js);
                    }
                }
            }
        }
    }
}

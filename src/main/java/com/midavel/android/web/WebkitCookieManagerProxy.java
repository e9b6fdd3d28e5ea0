package com.midavel.android.web;

import android.os.Build;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler over the WebView's cookie jar (android.webkit.CookieManager), so
 * java.net connections and web pages share one set of cookies.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    public WebkitCookieManagerProxy() {
        super(null, CookiePolicy.ACCEPT_ALL);
    }

    /**
     * Stores every Set-Cookie and Set-Cookie2 value of a response in the WebView jar.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null)
            return;
        final String url = uri.toString();
        final android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            final String name = header.getKey();
            if (name == null || header.getValue() == null
                    || !(name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2")))
                continue;
            for (String value : header.getValue()) {
                if (value != null)
                    cookieManager.setCookie(url, value);
            }
        }
    }

    /**
     * @return a "Cookie" header with the WebView jar's cookies for uri, or no header when none
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        if (uri == null || requestHeaders == null)
            throw new IllegalArgumentException("uri and requestHeaders must not be null");
        final Map<String, List<String>> result = new HashMap<String, List<String>>();
        final String cookies = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
        if (cookies != null && !cookies.isEmpty())
            result.put("Cookie", Collections.singletonList(cookies));
        return result;
    }

    /**
     * Empties the WebView jar.
     */
    @SuppressWarnings("deprecation")
    public void removeAllCookies() {
        final android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeAllCookie();
        }
    }
}

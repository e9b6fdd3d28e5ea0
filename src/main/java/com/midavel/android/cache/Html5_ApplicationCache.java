package com.midavel.android.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebStorage;

import com.midavel.android.AppActivity;
import com.midavel.android.helpers.UrlRecognizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * The web views' offline cache. Web pages keep their HTML5 application cache and HTTP cache in
 * the app cache directory (WebViewFragment points setAppCachePath there). Beside them this class
 * keeps a record of the pages that finished loading without error (markPageCached): such a page
 * is in the WebView's cache and can be shown offline. The record lives in the same directory, so
 * whatever clears the directory (clearAll, or the system when it frees space) drops both
 * together.
 */
public enum Html5_ApplicationCache {
    INSTANCE;

    private static final String RECORD_FILE_NAME = "html5_cached_pages.txt";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The page-cache check web.WebView uses, with AppActivity.instance as the context.
     */
    public boolean isPageCached(String url) {
        final Context context = AppActivity.instance;
        return context != null && isPageCached(url, context);
    }

    /**
     * @return true if the page finished loading before and the cache has not been cleared since
     */
    public static synchronized boolean isPageCached(String url, Context context) {
        final String key = pageKey(url);
        return key != null && readRecord(context).contains(key);
    }

    /**
     * Records a page that finished loading without error. Only http(s) pages are recorded: local
     * and data: pages need no cache.
     */
    public static synchronized void markPageCached(String url, Context context) {
        final String key = pageKey(url);
        if (key == null || !(key.startsWith("http://") || key.startsWith("https://")))
            return;
        final Set<String> pages = readRecord(context);
        if (pages.add(key))
            writeRecord(context, pages);
    }

    /**
     * Forgets the page, so it counts as not cached until it loads again.
     */
    public static synchronized void clearForUrl(String url, Context context) {
        final String key = pageKey(url);
        final Set<String> pages = readRecord(context);
        if (key != null && pages.remove(key))
            writeRecord(context, pages);
    }

    /**
     * Deletes the web views' stored data (application caches, local storage, databases) and
     * everything in the app cache directory, the record included.
     */
    public static synchronized void clearAll(Context context) {
        final Runnable deleteWebStorage = new Runnable() {
            @Override
            public void run() {
                WebStorage.getInstance().deleteAllData();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            deleteWebStorage.run();
        else
            new Handler(Looper.getMainLooper()).post(deleteWebStorage);

        final File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files)
                FileUtils.deleteQuietly(file);
        }
    }

    /**
     * The form pages are recorded under: resolved like other URLs when relative, without the
     * fragment.
     */
    private static String pageKey(String url) {
        if (url == null || url.isEmpty())
            return null;
        String result = url;
        if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            try {
                result = UrlRecognizer.getFinalURL(url);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        final int fragmentStart = result.indexOf('#');
        return fragmentStart >= 0 ? result.substring(0, fragmentStart) : result;
    }

    private static File recordFile(Context context) {
        return new File(context.getCacheDir(), RECORD_FILE_NAME);
    }

    private static Set<String> readRecord(Context context) {
        final Set<String> pages = new LinkedHashSet<String>();
        final File file = recordFile(context);
        if (file.isFile()) {
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (!line.isEmpty())
                            pages.add(line);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pages;
    }

    private static void writeRecord(Context context, Set<String> pages) {
        try {
            final Writer writer = new OutputStreamWriter(new FileOutputStream(recordFile(context)), UTF_8);
            try {
                for (String page : pages)
                    writer.write(page + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

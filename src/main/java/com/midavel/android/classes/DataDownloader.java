package com.midavel.android.classes;

import com.midavel.android.AppActivity;
import com.midavel.android.adapters.LoadDataListener;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.cache.stream.JsonStreamIO;
import com.midavel.android.http.HttpRetriever;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Loads one JSON object for a list, on a worker thread, and reports to its listeners. The source
 * is, in this order: the data given with setData (no network); the memory/disk cache under the
 * URL when the cache is used; the URL itself (GET) when a network is available.
 */
public class DataDownloader {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final List<LoadDataListener> listeners = new CopyOnWriteArrayList<LoadDataListener>();
    private boolean useCache = false;
    private String url = null;
    private String data = null;

    public DataDownloader() {
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * JSON object text to deliver instead of downloading; null or empty means none.
     */
    public void setData(String data) {
        this.data = data;
    }

    public void addListener(LoadDataListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts the request and returns at once.
     */
    public void execute() {
        final boolean useCache = this.useCache;
        final String url = this.url;
        final String data = this.data;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                load(useCache, url, data);
            }
        });
    }

    private void load(boolean useCache, String url, String data) {
        for (LoadDataListener listener : listeners)
            listener.onStartDataRequest();
        try {
            if (data != null && !data.isEmpty()) {
                deliver(new JSONObject(data));
                return;
            }
            final JSONObject cached = useCache && url != null ?
                    CacheManager.getMemDiskStorage().get(url, JSONObject.class) : null;
            if (cached != null) {
                deliver(cached);
            } else if (!AppActivity.instance.isNetworkAvailable()) {
                for (LoadDataListener listener : listeners)
                    listener.onNetworkConnectionError();
            } else {
                final HttpRetriever.Data response = HttpRetriever.getData(url);
                if (response == null || response.inputStream == null)
                    throw new IOException("no data from " + url);
                deliver((JSONObject) JsonStreamIO.INSTANCE.read(response.inputStream));
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (LoadDataListener listener : listeners)
                listener.onErrorRequest(e);
        } finally {
            for (LoadDataListener listener : listeners)
                listener.onFinishDataRequest();
        }
    }

    private void deliver(JSONObject result) {
        for (LoadDataListener listener : listeners)
            listener.onDataReceived(result);
    }
}

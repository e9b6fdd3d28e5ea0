package com.midavel.android.cache.storage;

import android.os.Looper;

import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.http.HttpRetriever;
import com.midavel.android.net.NetUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Read-only storage over HTTP: the key's string form is the URL (resolved by HttpRetriever like
 * other URLs). Called on the UI thread, the request runs on a worker thread and the caller waits
 * for it, since Android forbids network access on the UI thread.
 */
public class HttpStorage extends StreamingStorage {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public HttpStorage(IoMapping ioMapping) {
        super(ioMapping);
    }

    /**
     * @return the value read from the URL's body, or null on any failure (I/O, HTTP error status,
     * bytes that do not give expectedObjectClass)
     */
    @Override
    public <T> T get(final Object key, final Class<T> expectedObjectClass) {
        if (key == null)
            return null;
        final String url = key.toString();
        final T result = offUiThread(new Callable<T>() {
            @Override
            public T call() throws Exception {
                final HttpRetriever.Data data = HttpRetriever.getData(url);
                if (data == null || data.inputStream == null)
                    return null;
                return readObject(data.inputStream, expectedObjectClass);
            }
        });
        logger.log("%s '%s'", result != null ? "fetched" : "failed to fetch", url);
        return result;
    }

    /**
     * Read-only: nothing is stored.
     */
    @Override
    public boolean put(Object key, Object object) {
        return false;
    }

    /**
     * Read-only: nothing is removed.
     */
    @Override
    public boolean remove(Object key) {
        return false;
    }

    /**
     * Read-only: nothing to clear.
     */
    @Override
    public void clear() {
    }

    /**
     * @return the Last-Modified date the server gives for the URL (HEAD request), or null
     */
    @Override
    public Date getModificationDate(Object key) {
        if (key == null)
            return null;
        final String url = key.toString();
        return offUiThread(new Callable<Date>() {
            @Override
            public Date call() throws Exception {
                final HttpURLConnection connection = NetUtils.setupUrlConnection(new URL(UrlRecognizer.getFinalURL(url)));
                try {
                    connection.setRequestMethod("HEAD");
                    final long lastModified = connection.getLastModified();
                    return lastModified != 0 ? new Date(lastModified) : null;
                } finally {
                    connection.disconnect();
                }
            }
        });
    }

    private static <R> R offUiThread(Callable<R> task) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper())
                return executor.submit(task).get();
            return task.call();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

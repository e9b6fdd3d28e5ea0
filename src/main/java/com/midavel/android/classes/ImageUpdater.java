package com.midavel.android.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.cache.storage.AbstractStorage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews: the lookup (memory when enabled, disk, then HTTP; each hit
 * is copied into the earlier layers) runs on a worker thread and the image is set on the UI
 * thread. URLs are cache keys as given; the HTTP layer resolves relative ones against the server
 * like other URLs.
 */
public class ImageUpdater {

    /**
     * ENABLE: the image is set only if the view's R.id.imageUpdaterUrlTag tag still equals the
     * URL when it arrives (recycled list rows). DISABLE: always set.
     */
    public enum TagChecking {
        ENABLE, DISABLE
    }

    /**
     * Turns a loaded bitmap into the drawable the view shows.
     */
    public interface DrawableFactory {
        Drawable createDrawable(Context context, Bitmap bitmap);
    }

    private static final int THREAD_COUNT = 4;
    private static final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final boolean useMemoryCache;

    public ImageUpdater() {
        this(false);
    }

    /**
     * @param useMemoryCache keep loaded bitmaps in memory too (many small images shown again and
     *                       again, such as list rows and avatars)
     */
    public ImageUpdater(boolean useMemoryCache) {
        this.useMemoryCache = useMemoryCache;
    }

    /**
     * Shows progressBar while loading; on failure shows errorText (may be null).
     */
    public void update(final String url, final ImageView imageView, final ProgressBar progressBar, final TextView errorText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                if (errorText != null)
                    errorText.setVisibility(View.GONE);
            }
        });
        load(url, imageView, TagChecking.DISABLE, null, true, new Result() {
            @Override
            public void done(boolean loaded) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (!loaded && errorText != null)
                    errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    public void updateSilently(String url, ImageView imageView, TagChecking tagChecking) {
        load(url, imageView, tagChecking, null, true, null);
    }

    public void updateSilently(String url, ImageView imageView, TagChecking tagChecking, DrawableFactory drawableFactory) {
        load(url, imageView, tagChecking, drawableFactory, true, null);
    }

    /**
     * Like updateSilently with TagChecking.ENABLE, but never goes to the network.
     */
    public void updateFromCacheSilently(String url, ImageView imageView) {
        load(url, imageView, TagChecking.ENABLE, null, false, null);
    }

    private interface Result {
        void done(boolean loaded);
    }

    private void load(final String url, final ImageView imageView, final TagChecking tagChecking,
                      final DrawableFactory drawableFactory, final boolean useNetwork, final Result result) {
        if (url == null || url.isEmpty()) {
            if (result != null)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.done(false);
                    }
                });
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url, useNetwork);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && (tagChecking == TagChecking.DISABLE
                                || url.equals(imageView.getTag(R.id.imageUpdaterUrlTag)))) {
                            if (drawableFactory != null)
                                imageView.setImageDrawable(drawableFactory.createDrawable(imageView.getContext(), bitmap));
                            else
                                imageView.setImageBitmap(bitmap);
                        }
                        if (result != null)
                            result.done(bitmap != null);
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url, boolean useNetwork) {
        final AbstractStorage storage = useMemoryCache ?
                (useNetwork ? CacheManager.getMemDiskHttpStorage() : CacheManager.getMemDiskStorage()) :
                (useNetwork ? CacheManager.getDiskHttpStorage() : CacheManager.getDiskStorage());
        return storage.get(url, Bitmap.class);
    }

    private static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            uiHandler.post(runnable);
    }
}

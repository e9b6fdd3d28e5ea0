/*
 * Turns bitmap parameters into Bitmap objects and remembers, for each Parameter, which drawable
 * name to write back into a generated XML config. A local value names a drawable resource,
 * optionally after "@". A remote value is a URL fetched through the HTTP disk cache, set to the
 * screen density and copied as a file into the generated drawable directory. Each read stores a
 * BitmapCache entry keyed by the Parameter, and generate reads that entry, so generate writes the
 * default resource name for a parameter that was never read or whose resource was not found.
 */
package com.midavel.android.app_config.parameter_adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.midavel.android.R;
import com.midavel.android.app_config.AppConfigIo;
import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;
import com.midavel.android.cache.CacheManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

public class BitmapParameterIoAdapter extends ParameterIoAdapter {

    /**
     * Marks a value that refers to a generated drawable: readFromResource strips it before the
     * lookup, and readRemote puts it in front of the name it records.
     */
    protected static final String BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX = "@";

    protected static final String BITMAP_DEFAULT_VALUE_RESOURCE_NAME = "appConfigDefaultDrawable";

    /**
     * Filled by both read paths and read by generate, so a parameter must be read before generate
     * can write its real name.
     */
    protected final BitmapCache bitmapCache;

    /**
     * Target for copies of downloaded bitmaps, under the "drawable/" subdirectory of the generated
     * resource directory.
     */
    protected final File generatedDrawableDirectory;
    private final Context context;

    public BitmapParameterIoAdapter(Context context) {
        this.context = context;
        bitmapCache = new BitmapCache();
        generatedDrawableDirectory = new File(AppConfigIo.GENERATED_RESOURCE_DIRECTORY, "drawable/");
    }

    @Override
    public Bitmap read(Parameter parameter, @SuppressWarnings("UnusedParameters") Class valueClass) {
        final Bitmap b;
        if (parameter.isRemote) {
            b = readRemote(parameter);
        } else {
            b = readFromResource(parameter);
        }
        return b;
    }

    protected Bitmap readFromResource(Parameter parameter) {
        String resourcePrefix = parameter.value;
        // For example "@main_logo" becomes "main_logo" before the resource lookup, while a value
        // without the prefix is used as it is.
        boolean startsWithPrefix = resourcePrefix.startsWith(BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX);
        if (startsWithPrefix) {
            resourcePrefix =
                    resourcePrefix.substring(BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX.length());
        }
        final Bitmap bitmap;
        // A hit returns the stored bitmap, which is null when an earlier decode failed.
        if (bitmapCache.containsKey(parameter)) {
            final BitmapCache.Entry entry = bitmapCache.get(parameter);
            bitmap = entry.bitmap;
        } else {
            int res = getDrawableResourceId(resourcePrefix);
            // getIdentifier returns 0 for an unknown name; nothing is cached then, so a later read
            // tries the lookup again and generate falls back to the default name.
            if (res == 0) {
                bitmap = null;
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), res);
                // A resource that exists but cannot be decoded is cached with a null bitmap under
                // the default name, so generate writes the default drawable instead.
                if (bitmap == null) {
                    resourcePrefix = BITMAP_DEFAULT_VALUE_RESOURCE_NAME;
                }
                bitmapCache.put(parameter, new BitmapCache.Entry(resourcePrefix, bitmap));
            }
        }
        return bitmap;
    }

    protected int getDrawableResourceId(String resourceName) {
        return context.getResources().getIdentifier(resourceName,
                "drawable", context.getPackageName());
    }

    private Bitmap readRemote(Parameter parameter) {
        final Bitmap bitmap;
        if (bitmapCache.containsKey(parameter)) {
            final BitmapCache.Entry entry = bitmapCache.get(parameter);
            // A failed download is cached with no bitmap
            bitmap = entry.bitmap != null ? Bitmap.createBitmap(entry.bitmap) : null;
        } else {
            String url = parameter.value;

            // When this resource flag is false, the URL's disk-storage entry is removed before the
            // HTTP-backed lookup below.
            final boolean cacheDrawables = context.getResources().getBoolean(R.bool.appConfigCacheDownloadedDrawables);
            if (!cacheDrawables) {
                CacheManager.getDiskStorage().remove(url);
            }

            bitmap = CacheManager.getDiskHttpStorage().get(url, Bitmap.class);
            String drawableName = createDrawableResourceName(parameter.id);
            if (bitmap != null) {
                final Resources resources = context.getResources();
                final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                // Setting the device's own density means Android does not rescale the downloaded
                // pixels when drawing them.
                bitmap.setDensity(displayMetrics.densityDpi);

                try {
                    // The file takes the sanitized parameter id as its name, with no extension.
                    File drawable = new File(generatedDrawableDirectory, String.format("%s", drawableName));
                    FileUtils.copyFile(CacheManager.getDiskStorage().getCacheFile(url), drawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            final String name;
            // A failed download is cached with the default name and no bitmap, so later reads
            // return null without fetching again.
            if (bitmap == null) {
                name = BITMAP_DEFAULT_VALUE_RESOURCE_NAME;
            } else {
                name = BOOTSTRAP_CONFIG_EXTERNAL_BITMAP_PREFIX + drawableName;
            }
            bitmapCache.put(parameter, new BitmapCache.Entry(name, bitmap));
        }
        return bitmap;
    }

    /**
     * Lowercases the id and replaces each character that is not a letter, digit or underscore,
     * e.g. "Main.Logo-2" becomes "main_logo_2".
     */
    private String createDrawableResourceName(String bidingId) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < bidingId.length(); i++) {
            char c = bidingId.charAt(i);
            if (!Character.isLetter(c) && !Character.isDigit(c) && c != '_') {
                c = '_';
            }
            buffer.append(Character.toLowerCase(c));
        }

        return buffer.toString();
    }

    @Override
    public void generate(Binding binding, Document document) {
        // Entry is null when the parameter was never read or its resource id was 0.
        final BitmapCache.Entry entry = bitmapCache.get(binding.getParameter());
        XmlConfig.createElement(document, binding, entry != null ? entry.name : BITMAP_DEFAULT_VALUE_RESOURCE_NAME);
    }

    @Override
    public Bitmap defaultValue() {
        final int res = getDrawableResourceId(BITMAP_DEFAULT_VALUE_RESOURCE_NAME);
        return BitmapFactory.decodeResource(context.getResources(), res);
    }

    @Override
    public String defaultParameterValue() {
        return BITMAP_DEFAULT_VALUE_RESOURCE_NAME;
    }

    /**
     * Per-parameter read results; bitmap may be null while name always holds the value generate
     * should write.
     */
    protected static class BitmapCache extends HashMap<Parameter, BitmapCache.Entry> {
        public static class Entry {
            public final String name;
            public final Bitmap bitmap;

            public Entry(String name, Bitmap bitmap) {
                this.name = name;
                this.bitmap = bitmap;
            }
        }
    }
}

/*
 * Holds one process-wide set of cache storages behind an enum singleton: a memory, a disk and an
 * HTTP storage, plus three HierarchicStorage chains built from them, each listed fastest first.
 * The disk and HTTP storages and all three chains share one IoMapping that pairs JSONObject,
 * Bitmap and String with their stream converters, so a value read through any path uses the same
 * converter. The chains receive references to the same three storage objects, so a write through
 * one chain is visible through the others.
 */
package com.midavel.android.cache;

import android.graphics.Bitmap;

import com.midavel.android.cache.storage.AbstractStorage;
import com.midavel.android.cache.storage.DiskStorage;
import com.midavel.android.cache.storage.HierarchicStorage;
import com.midavel.android.cache.storage.HttpStorage;
import com.midavel.android.cache.storage.MemoryStorage;
import com.midavel.android.cache.storage.StreamingStorage;
import com.midavel.android.cache.stream.BitmapStreamIO;
import com.midavel.android.cache.stream.JsonStreamIO;
import com.midavel.android.cache.stream.StringStreamIO;

import org.json.JSONObject;

public enum CacheManager {
    INSTANCE;

    /**
     * Static fields initialise in textual order, so this mapping must stay declared above the
     * storages that take it, or they would receive null.
     */
    private static final StreamingStorage.IoMapping streamIoMapping = new StreamingStorage.IoMapping() {{
        put(JSONObject.class, JsonStreamIO.INSTANCE);
        put(Bitmap.class, BitmapStreamIO.INSTANCE);
        put(String.class, StringStreamIO.INSTANCE);
    }};

    private static final MemoryStorage memoryStorage = new MemoryStorage();
    private static final DiskStorage diskStorage = new DiskStorage("", streamIoMapping);
    private static final HttpStorage httpStorage = new HttpStorage(streamIoMapping);
    private static final HierarchicStorage memDiskStorage = new HierarchicStorage(new AbstractStorage[]{ memoryStorage, diskStorage }, streamIoMapping);
    private static final HierarchicStorage diskHttpStorage = new HierarchicStorage(new AbstractStorage[]{ diskStorage, httpStorage }, streamIoMapping);
    private static final HierarchicStorage memDiskHttpStorage = new HierarchicStorage(new AbstractStorage[]{ memoryStorage, diskStorage, httpStorage }, streamIoMapping);

    public static StreamingStorage.IoMapping getStreamIoMapping() { return streamIoMapping;  }
    public static MemoryStorage getMemoryStorage() { return memoryStorage;  }
    public static DiskStorage getDiskStorage() { return diskStorage;  }
    public static HttpStorage getHttpStorage() { return httpStorage;  }

    public static HierarchicStorage getMemDiskStorage() { return memDiskStorage;  }
    public static HierarchicStorage getDiskHttpStorage() { return diskHttpStorage;  }
    public static HierarchicStorage getMemDiskHttpStorage() { return memDiskHttpStorage;  }

}

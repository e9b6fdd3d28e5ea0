/*
 * Keeps values in a HashMap keyed by key equality, each paired with the time it was put. Every
 * method synchronizes on the instance, so all map access is serialized. Null keys are never stored
 * or found.
 */
package com.midavel.android.cache.storage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps live objects in memory, keyed by the key objects themselves.
 */
public class MemoryStorage extends AbstractStorage {

    private static class Entry {
        final Object value;
        final Date modificationDate;

        Entry(Object value, Date modificationDate) {
            this.value = value;
            this.modificationDate = modificationDate;
        }
    }

    private final Map<Object, Entry> entries = new HashMap<Object, Entry>();

    public MemoryStorage() {
    }

    @Override
    public synchronized <T> T get(Object key, Class<T> expectedObjectClass) {
        final Entry entry = key != null ? entries.get(key) : null;
        // A value of another class reads as null but stays stored: a String put under a key and
        // read with Integer.class gives null.
        if (entry == null || !expectedObjectClass.isInstance(entry.value))
            return null;
        return expectedObjectClass.cast(entry.value);
    }

    @Override
    public synchronized boolean put(Object key, Object object) {
        if (key == null || object == null)
            return false;
        // Putting an existing key replaces its value and resets its date to now.
        entries.put(key, new Entry(object, new Date()));
        return true;
    }

    @Override
    public synchronized boolean remove(Object key) {
        return key != null && entries.remove(key) != null;
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }

    @Override
    public synchronized Date getModificationDate(Object key) {
        final Entry entry = key != null ? entries.get(key) : null;
        return entry != null ? entry.modificationDate : null;
    }
}

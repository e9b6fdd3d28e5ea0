package com.midavel.android.cache.storage;

import com.midavel.android.log.Logger;

import java.util.Date;

/**
 * A key-value store. Keys are compared by their string form where a storage needs a name for
 * them (disk, HTTP). A miss or a failure reads as null; writes report success.
 */
public abstract class AbstractStorage {
    protected final Logger logger = new Logger(getClass().getSimpleName());

    /**
     * @return the stored value if it is an instance of expectedObjectClass, else null
     */
    public abstract <T> T get(Object key, Class<T> expectedObjectClass);

    /**
     * @return true if the value was stored
     */
    public abstract boolean put(Object key, Object object);

    /**
     * @return true if a value was removed
     */
    public abstract boolean remove(Object key);

    public abstract void clear();

    /**
     * @return when the value for key was stored or last changed, or null when unknown or absent
     */
    public abstract Date getModificationDate(Object key);
}

/*
 * Chains several storages into one and answers each call by walking them in the order given. Reads
 * stop at the first storage holding the key and copy the value back into the earlier ones that
 * missed, while writes, removals and clears go to every storage. The optional IoMapping is
 * registered on each StreamingStorage as it is added, and every data method is synchronized on the
 * chain itself.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.Utils;

import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

public class HierarchicStorage extends AbstractStorage
{
    private AbstractStorage[] underlyingStorages = new AbstractStorage[0];
    private StreamingStorage.IoMapping ioMapping = null;

    public HierarchicStorage()
    {
        construct(null, null);
    }

    public HierarchicStorage(AbstractStorage[] sourceStorages, StreamingStorage.IoMapping ioMapping)
    {
        construct(sourceStorages, ioMapping);
    }

    /**
     * Appends to the end, so a storage added later is consulted after all existing ones on reads;
     * the mapping is registered only if one was set before this call.
     */
    public void addStorage(AbstractStorage storage)
    {
        underlyingStorages = ArrayUtils.add(underlyingStorages, storage);

        if (ioMapping != null && storage instanceof StreamingStorage)
            ((StreamingStorage)storage).registerStreamIoMapping(ioMapping);
    }

    public void removeStorage(AbstractStorage storage)
    {
        underlyingStorages = ArrayUtils.removeElement(underlyingStorages, storage);
    }

    @Override
    public synchronized <T> T get(Object name, Class<T> expectedObjectClass)
    {
        Object result = null;
        AbstractStorage[] brokenStorages = new AbstractStorage[0];

        for (AbstractStorage storage : underlyingStorages)
        {
            result = storage.get(name, expectedObjectClass);
    
            if (result == null)
            {
                // Storages that missed are remembered so they can be filled once a later one hits;
                // e.g. with [memory, disk, http] and a hit only in http, the value is put into
                // memory and disk, while a miss everywhere writes nothing and returns null.
                brokenStorages = ArrayUtils.add(brokenStorages, storage);
            }
            else
            {
                for (AbstractStorage brokenStorage : brokenStorages)
                    brokenStorage.put(name, result);
    
                break;
            }
        }

        logger.log("got '%s' object for key '%s'", Utils.className(result), name);
        return (T)result;
    }

    @Override
    public synchronized boolean put(Object name, Object object)
    {
        boolean result = false;

        if (name != null && object != null)
        {
            for (AbstractStorage storage : underlyingStorages)
            {
                // storage.put is evaluated before result, so every storage is still written after
                // one has succeeded; the result is true if at least one accepted the value.
                if (storage.put(name, object) || result)
                    result = true;
            }
    
            logger.log("%sput '%s' object for key '%s'", result ? "" : "failed to ", Utils.className(object), name.toString());
        }

        return result;
    }

    @Override
    public synchronized boolean remove(Object name)
    {
        boolean result = false;

        for (AbstractStorage storage : underlyingStorages)
        {
            if (storage.remove(name) || result)
                result = true;
        }

        logger.log("%s objects for key '%s'", result ? "removed" : "failed to remove", name);
        return result;
    }


    @Override
    public synchronized void clear()
    {

        for (AbstractStorage storage : underlyingStorages)
        {
            storage.clear();
        }
    }

    @Override
    public synchronized Date getModificationDate(Object name)
    {
        Date latest = null;

        for (AbstractStorage storage : underlyingStorages)
        {
            Date modified = storage.getModificationDate(name);
            
            // Keeps the newest non-null date; a null from the first storage is replaced by
            // whatever the next one returns, and null comes back only if no storage has a date.
            if (latest == null || (modified != null && modified.after(latest)))
                latest = modified;
        }

        return latest;
    }


    private void construct(AbstractStorage[] underlying, StreamingStorage.IoMapping ioMap)
    {
        // Set before adding storages because addStorage reads it to register the mapping on each
        // one.
        ioMapping = ioMap;

        if (underlying != null)
        {
            for (AbstractStorage underStorage : underlying)
                addStorage(underStorage);
        }
    }

}

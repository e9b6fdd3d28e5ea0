package com.midavel.android.cache.storage;

import com.midavel.android.AppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * One file per key under the app's cache directory (plus subdirectory). The file is named by the
 * SHA-1 of key.toString(); its last-modified time is the modification date. The directory is
 * looked up on use, because storages are built before any Context exists.
 */
public class DiskStorage extends StreamingStorage {
    private static final Pattern CACHE_FILE_NAME = Pattern.compile("[0-9a-f]{40}");

    private final String subdirectory;

    public DiskStorage(String subdirectory, IoMapping ioMapping) {
        super(ioMapping);
        this.subdirectory = subdirectory != null ? subdirectory : "";
    }

    /**
     * @return the file that holds (or would hold) the bytes stored for key, or null while no
     * activity gives a cache directory
     */
    public File getCacheFile(String key) {
        final File directory = getRoot();
        return directory != null ? new File(directory, DigestUtils.sha1Hex(key)) : null;
    }

    @Override
    public synchronized <T> T get(Object key, Class<T> expectedObjectClass) {
        final File file = key != null ? getCacheFile(key.toString()) : null;
        if (file == null || !file.isFile())
            return null;
        try {
            return readObject(new FileInputStream(file), expectedObjectClass);
        } catch (IOException e) {
            logger.log("failed to read '%s': %s", key, e);
            return null;
        }
    }

    @Override
    public synchronized boolean put(Object key, Object object) {
        final File file = key != null && object != null ? getCacheFile(key.toString()) : null;
        if (file == null)
            return false;
        file.getParentFile().mkdirs();
        // Written beside the target and renamed, so a reader never sees a partial file.
        final File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        boolean written = false;
        try {
            final OutputStream outputStream = new FileOutputStream(temporary);
            try {
                written = writeObject(object, outputStream);
            } finally {
                outputStream.close();
            }
            if (written) {
                file.delete();
                written = temporary.renameTo(file);
            }
        } catch (IOException e) {
            logger.log("failed to write '%s': %s", key, e);
            written = false;
        }
        if (!written)
            temporary.delete();
        return written;
    }

    @Override
    public synchronized boolean remove(Object key) {
        final File file = key != null ? getCacheFile(key.toString()) : null;
        return file != null && file.delete();
    }

    /**
     * Deletes this storage's files only; other files in the directory stay.
     */
    @Override
    public synchronized void clear() {
        final File directory = getRoot();
        final File[] files = directory != null ? directory.listFiles() : null;
        if (files == null)
            return;
        for (File file : files) {
            if (file.isFile() && CACHE_FILE_NAME.matcher(file.getName()).matches())
                file.delete();
        }
    }

    @Override
    public synchronized Date getModificationDate(Object key) {
        final File file = key != null ? getCacheFile(key.toString()) : null;
        return file != null && file.isFile() ? new Date(file.lastModified()) : null;
    }

    private File getRoot() {
        final AppActivity activity = AppActivity.instance;
        final File cacheDirectory = activity != null ? activity.getCacheDir() : null;
        if (cacheDirectory == null)
            return null;
        return subdirectory.isEmpty() ? cacheDirectory : new File(cacheDirectory, subdirectory);
    }
}

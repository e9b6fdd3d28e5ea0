package com.midavel.android.cache.storage;

import com.midavel.android.cache.stream.StreamIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A storage that keeps values as bytes. Values are read with the StreamIO mapped to the expected
 * class and written with the one mapped to the value's class.
 */
public abstract class StreamingStorage extends AbstractStorage {

    /**
     * Value class to the StreamIO that reads and writes it.
     */
    public static class IoMapping extends HashMap<Class, StreamIO> {
        public IoMapping() {
        }
    }

    private final IoMapping ioMapping = new IoMapping();

    protected StreamingStorage(IoMapping ioMapping) {
        if (ioMapping != null)
            registerStreamIoMapping(ioMapping);
    }

    /**
     * Adds (or replaces) the given mappings.
     */
    public void registerStreamIoMapping(IoMapping mapping) {
        synchronized (ioMapping) {
            ioMapping.putAll(mapping);
        }
    }

    /**
     * @return the StreamIO for objectClass: its own mapping, else that of a mapped superclass or
     * interface, else null
     */
    protected StreamIO getStreamIo(Class<?> objectClass) {
        synchronized (ioMapping) {
            StreamIO result = ioMapping.get(objectClass);
            if (result == null) {
                for (Map.Entry<Class, StreamIO> entry : ioMapping.entrySet()) {
                    if (entry.getKey().isAssignableFrom(objectClass))
                        return entry.getValue();
                }
            }
            return result;
        }
    }

    /**
     * Reads a value of expectedObjectClass from the stream, which is closed afterwards.
     *
     * @return the value, or null when no StreamIO is mapped or the bytes give another class
     */
    protected <T> T readObject(InputStream inputStream, Class<T> expectedObjectClass) throws IOException {
        final StreamIO streamIo = getStreamIo(expectedObjectClass);
        if (streamIo == null) {
            inputStream.close();
            logger.log("no stream io for %s", expectedObjectClass.getName());
            return null;
        }
        final Object result = streamIo.read(inputStream);
        return expectedObjectClass.isInstance(result) ? expectedObjectClass.cast(result) : null;
    }

    /**
     * @return false when no StreamIO is mapped for the object's class
     */
    protected boolean writeObject(Object object, OutputStream outputStream) throws IOException {
        final StreamIO streamIo = getStreamIo(object.getClass());
        if (streamIo == null) {
            logger.log("no stream io for %s", object.getClass().getName());
            return false;
        }
        streamIo.write(object, outputStream);
        return true;
    }
}

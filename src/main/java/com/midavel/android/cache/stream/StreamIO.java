package com.midavel.android.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes one kind of value as bytes. read consumes the stream to its end and closes
 * it; write leaves the output stream open.
 */
public interface StreamIO {
    Object read(InputStream inputStream) throws IOException;

    void write(Object object, OutputStream outputStream) throws IOException;
}

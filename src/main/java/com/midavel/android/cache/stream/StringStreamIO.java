/*
 * Converts String values to and from UTF-8 bytes: read drains the stream into memory and closes
 * it, while write encodes and flushes but leaves the stream open.
 */
package com.midavel.android.cache.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * String values as UTF-8 text.
 */
public final class StringStreamIO implements StreamIO {
    public static final StringStreamIO INSTANCE = new StringStreamIO();

    static final Charset UTF_8 = Charset.forName("UTF-8");

    private StringStreamIO() {
    }

    @Override
    public Object read(InputStream inputStream) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // Copies 8192-byte chunks until read returns -1; a 20000-byte body takes reads of
            // 8192, 8192 and 3616 bytes, then the end.
            for (int count = inputStream.read(buffer); count != -1; count = inputStream.read(buffer))
                bytes.write(buffer, 0, count);
            // Decoding after all bytes are in keeps a multi-byte character split across chunks
            // intact.
            return new String(bytes.toByteArray(), UTF_8);
        } finally {
            inputStream.close();
        }
    }

    @Override
    public void write(Object object, OutputStream outputStream) throws IOException {
        outputStream.write(((String) object).getBytes(UTF_8));
        outputStream.flush();
    }
}

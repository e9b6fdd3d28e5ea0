package com.midavel.android.cache.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap values: read decodes any format BitmapFactory knows, write stores PNG.
 */
public final class BitmapStreamIO implements StreamIO {
    public static final BitmapStreamIO INSTANCE = new BitmapStreamIO();

    private BitmapStreamIO() {
    }

    /**
     * @return the decoded bitmap, or null when the bytes are not an image
     */
    @Override
    public Object read(InputStream inputStream) throws IOException {
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            inputStream.close();
        }
    }

    @Override
    public void write(Object object, OutputStream outputStream) throws IOException {
        if (!((Bitmap) object).compress(Bitmap.CompressFormat.PNG, 100, outputStream))
            throw new IOException("bitmap could not be compressed");
        outputStream.flush();
    }
}

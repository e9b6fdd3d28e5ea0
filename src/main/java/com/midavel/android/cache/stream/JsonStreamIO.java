/*
 * Reads JSONObject values by first reading the whole stream as UTF-8 text through StringStreamIO,
 * which also closes it, and writes them as the object's JSON text through the same class.
 */
package com.midavel.android.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject values as UTF-8 JSON text. A body that is not a JSON object is an IOException.
 */
public final class JsonStreamIO implements StreamIO {
    public static final JsonStreamIO INSTANCE = new JsonStreamIO();

    private JsonStreamIO() {
    }

    @Override
    public Object read(InputStream inputStream) throws IOException {
        final String text = (String) StringStreamIO.INSTANCE.read(inputStream);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Wrapping the parse error as an IOException lets callers treat bad JSON like any
            // other read failure.
            throw new IOException("not a JSON object: " + e.getMessage(), e);
        }
    }

    @Override
    public void write(Object object, OutputStream outputStream) throws IOException {
        StringStreamIO.INSTANCE.write(((JSONObject) object).toString(), outputStream);
    }
}

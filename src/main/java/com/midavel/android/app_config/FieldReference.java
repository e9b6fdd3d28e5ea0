/*
 * Lets a binding read and write one field of one object through reflection; on an access failure
 * read returns null and write leaves the field as it was.
 */
package com.midavel.android.app_config;

import java.lang.reflect.Field;

/**
 * Binding target that is a field of an object. Reflection errors are only printed.
 */
public class FieldReference implements Binding.Reference {
    public final Object object;
    public final Field field;

    public FieldReference(Object object, Field field) {
        this.object = object;
        this.field = field;
        // Done once in the constructor so read and write can also reach non-public fields.
        field.setAccessible(true);
    }

    @Override
    public Object read() {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void write(Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}

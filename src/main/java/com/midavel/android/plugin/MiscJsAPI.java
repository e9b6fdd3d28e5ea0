package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin method that pages may call by name (see BitrixMiscCordovaPlugin).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MiscJsAPI {
    /**
     * False keeps the argument values out of the log (e.g. for passwords).
     */
    boolean logArguments() default true;
}

package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;

import org.w3c.dom.Document;

/**
 * Converts between a parameter's text and the value written to a binding, and writes the value
 * back as XML. Subclasses narrow the return types of read and defaultValue.
 */
public abstract class ParameterIoAdapter {

    /**
     * May return null or throw; the binding then takes defaultValue().
     */
    public abstract Object read(Parameter parameter, Class valueClass);

    public abstract Object defaultValue();

    public abstract void generate(Binding binding, Document document);

    /**
     * Text of a parameter that stands for the default value.
     */
    public String defaultParameterValue() {
        return String.valueOf(defaultValue());
    }
}

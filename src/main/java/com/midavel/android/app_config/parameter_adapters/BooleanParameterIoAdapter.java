/*
 * Reads a boolean parameter with Boolean.parseBoolean, so only "true" in any case gives true; any
 * other text, and null, gives false, which is also the default.
 */
package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class BooleanParameterIoAdapter extends ParameterIoAdapter {

    @Override
    public Boolean read(Parameter parameter, @SuppressWarnings("UnusedParameters") Class valueClass) {
        return Boolean.parseBoolean(parameter.value);
    }

    @Override
    public Boolean defaultValue() {
        return false;
    }

    @Override
    public void generate(Binding binding, Document document) {
        XmlConfig.createElement(document, binding);
    }
}

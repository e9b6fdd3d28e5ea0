/*
 * Binds a parameter's text exactly as given, with no trimming or parsing; the default is an empty
 * string.
 */
package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class StringParameterIoAdapter extends ParameterIoAdapter {

    @Override
    public String read(Parameter parameter, @SuppressWarnings("UnusedParameters") Class valueClass) {
        // Never throws, so the default applies only when value is null.
        return parameter.value;
    }

    @Override
    public String defaultValue() {
        return "";
    }

    @Override
    public void generate(Binding binding, Document document) {
        XmlConfig.createElement(document, binding);
    }
}

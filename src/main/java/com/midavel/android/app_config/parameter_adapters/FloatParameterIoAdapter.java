package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class FloatParameterIoAdapter extends ParameterIoAdapter {

    /**
     * Decimal text such as "44" or "0.5"; anything else throws NumberFormatException and the
     * binding falls back to the default.
     */
    @Override
    public Float read(Parameter parameter, @SuppressWarnings("UnusedParameters") Class valueClass) {
        return Float.parseFloat(parameter.value.trim());
    }

    @Override
    public Float defaultValue() {
        return 0.0f;
    }

    @Override
    public void generate(Binding binding, Document document) {
        XmlConfig.createElement(document, binding);
    }
}

package com.midavel.android.app_config.parameter_adapters;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class IntegerParameterIoAdapter extends ParameterIoAdapter {

    /**
     * Decimal text, surrounding blanks ignored; anything else throws NumberFormatException and the
     * binding falls back to the default.
     */
    @Override
    public Integer read(Parameter parameter, @SuppressWarnings("UnusedParameters") Class valueClass) {
        return Integer.parseInt(parameter.value.trim());
    }

    @Override
    public Integer defaultValue() {
        return 0;
    }

    @Override
    public void generate(Binding binding, Document document) {
        XmlConfig.createElement(document, binding);
    }
}

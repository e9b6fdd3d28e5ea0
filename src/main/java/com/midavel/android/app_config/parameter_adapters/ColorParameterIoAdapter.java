/*
 * Reads colour parameters with Color.parseColor and writes them back as hex strings, falling back
 * to 0, fully transparent black, when parsing fails.
 */
package com.midavel.android.app_config.parameter_adapters;

import android.graphics.Color;

import com.midavel.android.app_config.Binding;
import com.midavel.android.app_config.Parameter;
import com.midavel.android.app_config.XmlConfig;

import org.w3c.dom.Document;

public class ColorParameterIoAdapter extends ParameterIoAdapter {

    private static final int COLOR_CHANNEL_MAX_VALUE = 0xFF;

    @Override
    public Integer read(Parameter parameter, @SuppressWarnings("UnusedParameters") Class valueClass) {
        final Integer color;
        try {
            // parseColor throws IllegalArgumentException for text it does not recognise; that case
            // returns the default instead.
            color = Color.parseColor(parameter.value);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return defaultValue();
        }
        return color;
    }

    @Override
    public Integer defaultValue() {
        return 0;
    }

    @Override
    public void generate(Binding binding, Document document) {
        // Writes the colour currently held by the binding's reference, not the parameter's
        // original text.
        final int color = (Integer) binding.reference.read();
        XmlConfig.createElement(document, binding, colorToString(color));
    }

    @Override
    public String defaultParameterValue() {
        return colorToString(defaultValue());
    }

    /**
     * Opaque colours drop the alpha byte and others keep it, e.g. 0xFFFF0000 gives "#FF0000",
     * 0x80FF0000 gives "#80FF0000", and the default 0 gives "#00000000".
     */
    private String colorToString(int color) {
        final int alpha = Color.alpha(color);
        final String color_format = alpha == COLOR_CHANNEL_MAX_VALUE ? "#%06X" : "#%08X";
        final Integer color_value = alpha == COLOR_CHANNEL_MAX_VALUE ?
                                        color & 0xFFFFFF : color;
        return String.format(color_format, color_value);
    }
}

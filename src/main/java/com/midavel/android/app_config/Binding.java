/*
 * Holds one configuration value's target and selection rules: AppConfigIo fills in the id, value
 * class, rule ids and Reference, sets the chosen Parameter, then calls applyParameter to convert
 * and write it.
 */
package com.midavel.android.app_config;

import com.midavel.android.app_config.parameter_adapters.ParameterIoAdapter;

public class Binding {
    public final String id;
    public final Class valueClass;
    /**
     * Rule ids are empty strings when unused; AppConfigIo tests them with isEmpty.
     */
    public final String deprecatedBy;
    public final String deprecationGroup;
    public final String discardInPresenseOf;
    public final String fallbackParameter;
    public final Reference reference;
    private Parameter parameter = null;

    public Binding(String id, Class valueClass, String deprecatedBy, String deprecationGroup, String discardInPresenseOf, String fallbackParameter, Reference reference) {
        this.id = id;
        this.valueClass = valueClass;
        this.deprecatedBy = deprecatedBy;
        this.deprecationGroup = deprecationGroup;
        this.discardInPresenseOf = discardInPresenseOf;
        this.fallbackParameter = fallbackParameter;
        this.reference = reference;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public Parameter getParameter() {
        return parameter;
    }

    /**
     * Falls back to the adapter's defaultValue when no parameter is set, reading throws, or
     * reading yields null, so the reference is written in every one of these cases.
     */
    public void applyParameter(ParameterIoAdapter parameterIoAdapter) {
        Object value = null;
        if( parameter != null ) {
            try {
                value = parameterIoAdapter.read(parameter, valueClass);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if( value == null ) {
            value = parameterIoAdapter.defaultValue();
        }
        reference.write(value);
    }

    public interface Reference {
        Object read();
        void write(Object object);
    }
}

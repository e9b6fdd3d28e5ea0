package com.midavel.android.app_config;

/**
 * One configured value as read from a source (XML layer or server JSON), before it is bound.
 * Compared by value, since it is used as a map key.
 */
public class Parameter {
    public final String id;
    public final String value;
    public final int priority;
    public final boolean isRemote;

    public Parameter(String id, String value, int priority, boolean isRemote) {
        this.id = id;
        this.value = value;
        this.priority = priority;
        this.isRemote = isRemote;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Parameter)) {
            return false;
        }
        Parameter other = (Parameter) o;
        return priority == other.priority
                && isRemote == other.isRemote
                && (id == null ? other.id == null : id.equals(other.id))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + (isRemote ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return id + "=" + value + " (priority " + priority + (isRemote ? ", remote)" : ")");
    }
}

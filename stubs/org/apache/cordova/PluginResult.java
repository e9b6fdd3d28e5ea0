// Stand-in for Cordova-Android's org.apache.cordova.PluginResult (the Cordova framework is served by no registry).
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A result for the page: a status and a message kept as JSON text (a quoted string, an object,
 * an array, a boolean, a number, or null).
 */
public class PluginResult {
    public enum Status {
        NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
    }

    private final int status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status.ordinal(), JSONObject.NULL.toString());
    }

    public PluginResult(Status status, String message) {
        this(status.ordinal(), JSONObject.quote(message));
    }

    public PluginResult(Status status, JSONObject message) {
        this(status.ordinal(), message.toString());
    }

    public PluginResult(Status status, JSONArray message) {
        this(status.ordinal(), message.toString());
    }

    public PluginResult(Status status, boolean message) {
        this(status.ordinal(), Boolean.toString(message));
    }

    public PluginResult(Status status, int message) {
        this(status.ordinal(), Integer.toString(message));
    }

    private PluginResult(int status, String json) {
        this.status = status;
        this.message = json;
    }

    /** The status as Status.ordinal(), as Cordova reports it. */
    public int getStatus() {
        return status;
    }

    /** The message as JSON text. */
    public String getMessage() {
        return message;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}

// Stand-in for Cordova-Android's org.apache.cordova.PluginResult (the Cordova framework is served by no registry).
package org.apache.cordova;

import org.json.JSONObject;

/**
 * A result for the page: a status and a message kept as JSON text (a quoted string or null).
 */
public class PluginResult {
    public enum Status {
        NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
    }

    private final int status;
    private final String message;

    public PluginResult(Status status) {
        this(status.ordinal(), JSONObject.NULL.toString());
    }

    public PluginResult(Status status, String message) {
        this(status.ordinal(), JSONObject.quote(message));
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
}

package com.midavel.android.plugin;

/**
 * Outcome of an authorization request.
 */
public enum RequestState {
    /** Nothing usable: a blank reply, or the request was declined before it was sent. */
    None,
    Success,
    /** The server answered with status "failed". */
    StatusFail,
    /** An I/O error or an HTTP error status. */
    NotExecutedRequest,
    UriFormatNotSupported,
    NoConnection,
    /** The server's Cordova version is older than the app's. */
    WrongCordovaVersion,
    /** A redirect, or a JSON reply without a known status. */
    NotPortal,
    /** The reply is not JSON. */
    NotAuthData
}

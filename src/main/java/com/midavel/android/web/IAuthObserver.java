package com.midavel.android.web;

/**
 * Receives authorization and page-load progress from an IAuthSubject.
 */
public interface IAuthObserver {
    void onStartAuth();

    void onFinishAuth(IAuthSubject subject);

    /**
     * Called by IAuthSubject's success notification; authResult is the server's response body.
     */
    void throwSuccessAuthCallback(IAuthSubject subject, String authResult);

    /**
     * Called by IAuthSubject's failure notification; authResult is the server's response body.
     */
    void throwFailCallback(IAuthSubject subject, String authResult);

    void onStartLoad();

    void onFinishLoad();

    void onFailLoad();
}

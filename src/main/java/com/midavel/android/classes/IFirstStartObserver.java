package com.midavel.android.classes;

/**
 * Told when the app's start succeeded for the first time (a successful authorization).
 */
public interface IFirstStartObserver {
    void throwSuccessAuthCallback(IFirstStartSubject subject);
}

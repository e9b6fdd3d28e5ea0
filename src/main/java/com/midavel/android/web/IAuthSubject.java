package com.midavel.android.web;

/**
 * Keeps the observers that are told about authorization results.
 */
public interface IAuthSubject {
    void registerAuthObserver(IAuthObserver observer);

    void removeAuthObserver(IAuthObserver observer);
}

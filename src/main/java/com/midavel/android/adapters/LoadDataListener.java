package com.midavel.android.adapters;

/**
 * Receives the course of one data request (see classes.DataDownloader). The calls come from a
 * worker thread: onStartDataRequest first, then one of onDataReceived, onErrorRequest or
 * onNetworkConnectionError, and onFinishDataRequest last.
 */
public interface LoadDataListener {
    void onDataReceived(Object result);

    void onStartDataRequest();

    void onFinishDataRequest();

    void onErrorRequest(Exception e);

    void onNetworkConnectionError();
}

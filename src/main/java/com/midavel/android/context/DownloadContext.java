package com.midavel.android.context;

import android.app.Activity;
import android.content.Intent;

import com.midavel.android.classes.IFirstStartObserver;
import com.midavel.android.classes.IFirstStartSubject;
import com.midavel.android.web.IAuthObserver;
import com.midavel.android.web.IAuthSubject;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * The activity as Cordova sees it (plugins start activities for results through it) and the
 * subject of authorization and first-start notifications.
 */
public class DownloadContext extends SliderContext implements CordovaInterface, IAuthSubject, IFirstStartSubject {
    /**
     * The plugin that gets onActivityResult for the activity it started.
     */
    protected CordovaPlugin mActivityResultCallback = null;

    private final List<IAuthObserver> authObservers = new ArrayList<IAuthObserver>();
    private final List<IFirstStartObserver> firstStartObservers = new ArrayList<IFirstStartObserver>();

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        mActivityResultCallback = command;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        mActivityResultCallback = plugin;
    }

    @Override
    public synchronized void registerAuthObserver(IAuthObserver observer) {
        if (!authObservers.contains(observer)) {
            authObservers.add(observer);
        }
    }

    @Override
    public synchronized void removeAuthObserver(IAuthObserver observer) {
        authObservers.remove(observer);
    }

    @Override
    public synchronized void registerFirstStartObserver(IFirstStartObserver observer) {
        if (!firstStartObservers.contains(observer)) {
            firstStartObservers.add(observer);
        }
    }

    @Override
    public synchronized void removeFirstStartObserver(IFirstStartObserver observer) {
        firstStartObservers.remove(observer);
    }

    /**
     * Tells the auth observers, then the first-start observers, that authorization succeeded.
     * Observers may remove themselves while notified, so copies of the lists are walked.
     */
    public void notifyAuthAllSuccess(String authResult) {
        for (IAuthObserver observer : copyAuthObservers()) {
            observer.throwSuccessAuthCallback(this, authResult);
        }
        for (IFirstStartObserver observer : copyFirstStartObservers()) {
            observer.throwSuccessAuthCallback(this);
        }
    }

    /**
     * Tells the auth observers that authorization failed.
     */
    public void notifyAuthAllFail(String authResult) {
        for (IAuthObserver observer : copyAuthObservers()) {
            observer.throwFailCallback(this, authResult);
        }
    }

    private synchronized List<IAuthObserver> copyAuthObservers() {
        return new ArrayList<IAuthObserver>(authObservers);
    }

    private synchronized List<IFirstStartObserver> copyFirstStartObservers() {
        return new ArrayList<IFirstStartObserver>(firstStartObservers);
    }
}

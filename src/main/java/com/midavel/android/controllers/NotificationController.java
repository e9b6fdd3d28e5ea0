package com.midavel.android.controllers;

import android.app.NotificationManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Owns the app's status bar notifications (push messages).
 */
@Singleton
public class NotificationController extends Controller {
    @Inject
    protected NotificationManager mNotificationManager;

    /**
     * The app is open now, so the push notifications it posted are cleared.
     */
    @Override
    public void configure() {
        mNotificationManager.cancelAll();
    }
}

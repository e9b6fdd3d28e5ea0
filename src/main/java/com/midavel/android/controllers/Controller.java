package com.midavel.android.controllers;

import android.app.Activity;

import com.midavel.android.Pref;
import com.midavel.android.fragments.Fragments;
import com.google.inject.Inject;

import roboguice.event.EventManager;

/**
 * Base of the activity's UI controllers. The injected field names are listed in
 * AnnotationDatabaseImpl and must not change.
 */
public abstract class Controller {
    @Inject
    protected Fragments mFragments;

    @Inject
    protected Pref mPref;

    @Inject
    protected Activity mActivity;

    @Inject
    protected EventManager mEventManager;

    public Activity getActivity() {
        return mActivity;
    }

    public Fragments getFragments() {
        return mFragments;
    }

    /**
     * Sets the controller up; SliderContext.onCreate calls it once the activity exists.
     */
    public abstract void configure();
}

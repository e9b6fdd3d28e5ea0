package com.midavel.android.controllers;

import com.google.inject.Singleton;

/**
 * Controller for the pages' select pickers. It has nothing to set up yet.
 */
@Singleton
public class JsSelectPickerController extends Controller {
    @Override
    public void configure() {
    }
}

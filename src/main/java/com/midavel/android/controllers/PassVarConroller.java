package com.midavel.android.controllers;

/**
 * Injected into SliderContext; holds no state or behaviour yet.
 */
public class PassVarConroller {
}

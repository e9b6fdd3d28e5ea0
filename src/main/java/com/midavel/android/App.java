package com.midavel.android;

import com.google.inject.Singleton;

/**
 * The application-wide object injected into SliderContext.mApp. It holds no state of its own; the
 * tree uses it only as a type.
 */
@Singleton
public class App {
}

package com.midavel.android.widgets;

/**
 * The date picker a web page may hold open (WebViewFragment keeps one reference to it). Nothing in
 * the app shows one yet, so it carries no state.
 */
public class DatePicker {
}

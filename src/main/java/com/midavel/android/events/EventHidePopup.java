package com.midavel.android.events;

/**
 * Fired through RoboGuice's EventManager when a new page is added, so open informer popups close
 * (ButtonPopupFragment observes it). Carries no data.
 */
public class EventHidePopup {
}

/*
 * Empty subclass of the GCM library receiver, giving the app its own receiver class.
 */
package ru.calreto.app;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMBroadcastReceiverApp extends GCMBroadcastReceiver {
}

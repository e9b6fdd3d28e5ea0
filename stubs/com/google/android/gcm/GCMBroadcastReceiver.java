// Stand-in for the old GCM client's com.google.android.gcm.GCMBroadcastReceiver (served by no registry).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Hands GCM broadcasts (REGISTRATION, RECEIVE) to the app's service &lt;package&gt;.GCMIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String serviceClassName = context.getPackageName() + ".GCMIntentService";
        Log.d("GCMBroadcastReceiver", intent.getAction() + " -> " + serviceClassName);
        Intent service = new Intent(intent);
        service.setClassName(context, serviceClassName);
        context.startService(service);
    }
}

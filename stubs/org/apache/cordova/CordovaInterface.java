// Stand-in for Cordova-Android's org.apache.cordova.CordovaInterface (the Cordova framework is served by no registry).
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

/** What plugins need from the hosting activity. */
public interface CordovaInterface {
    Activity getActivity();

    /** Starts an activity whose result goes to command.onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    /** Sets the plugin that receives the next activity result. */
    void setActivityResultCallback(CordovaPlugin plugin);
}

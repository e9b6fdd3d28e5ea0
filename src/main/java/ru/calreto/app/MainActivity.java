/*
 * Fetches the application map JSON from the configured server on a background thread. Then, on the
 * UI thread, it saves the server and passes the JSON to the inherited app starter. A null fetch or
 * a non-SUCCESS start status shows the error dialog, which finishes the activity and exits the
 * process.
 */
package ru.calreto.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.app.SiteMap;
import com.midavel.android.functional.Fn;
import com.midavel.android.net.NetUtils;

import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends AppActivity {

  private AlertDialog mErrorDialog;

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    if (mErrorDialog == null) {
      // Not cancelable, so pressing OK is the only way to dismiss it.
      mErrorDialog = new AlertDialog.Builder(this)
          .setTitle(R.string.serverConnectionError)
          .setMessage(R.string.close_app)
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              getActivity().finish();
              System.exit(0);
            }
          })
          .create();
    }

    // Resolved on the UI thread and captured as final for both runnables.
    final URL serverUrl = Utils.makeValidUrl(getString(R.string.url));
    new Thread(new Runnable() {
      public void run() {
        final JSONObject json = NetUtils.getAppMapJson(serverUrl);
        runOnUiThread(new Runnable() {
          public void run() {
            // The server is saved even when the fetch returned null.
            mPref.setServer(serverUrl);
            if (json != null) {
              mAppStarter.execute(serverUrl, json, new Fn.VoidUnary<SiteMap.Status>() {
                public void apply(SiteMap.Status status) {
                  if (status != SiteMap.Status.SUCCESS) {
                    mErrorDialog.show();
                  }
                }
              });
            } else {
              mErrorDialog.show();
            }
          }
        });
      }
    }).start();

  }

}

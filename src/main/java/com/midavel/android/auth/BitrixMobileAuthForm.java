/*
 * Shows a one-field form for a portal server address and, on save, opens a start page for that
 * server. The static fields are set up when the class is first used, so AppActivity.instance and
 * its layout must already exist by then. Saving checks that the field is not empty and that the
 * network is available, then enterToPortal fetches the app map on a worker thread. A non-null map
 * hides the form and starts the app on the new page with the map's callback. A null map removes
 * that page again and shows an error.
 */
package com.midavel.android.auth;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.app.StartFragment;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.IStartFragment;
import com.midavel.android.net.NetUtils;
import com.midavel.android.view.ViewUtils;

import java.net.URL;

import org.json.JSONObject;

public class BitrixMobileAuthForm
{
    /**
     * Read once at class load, so every later call uses the activity that existed at that moment.
     */
    static AppActivity activity = AppActivity.instance;
    static LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
    /**
     * Inflated without a parent; showForm attaches it to the app's top-most view group each time
     * the form is shown.
     */
    static View view = layoutInflater.inflate(R.layout.auth_form_bitrix_mobile, null);

    static EditText edTxtServer;
    static Button btnSave;
    /**
     * Looked up in the activity's own layout, not in the form view, so the overlay covers the
     * screen the form sits on.
     */
    public static RelativeLayout authProgress = (RelativeLayout) activity.findViewById(R.id.authProgress);

    public static void addNewUser()
    {
        showForm(null);
    }

    public static void editUser(String server)
    {
        showForm(server);
    }

    public static void hideAuthForm(){ViewUtils.hide(view);}
    /**
     * A null server clears the field, and a non-null one pre-fills it for editing.
     */
    private static void showForm(String server)
    {

        final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progress);
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.progress_bar_ring_color), PorterDuff.Mode.SRC_ATOP);
            }
        });

        ViewUtils.show(view,Utils.getAppTopMostViewGroup());
        activity.drawerController.lockDrawers();

        edTxtServer = (EditText)BitrixMobileAuthForm.view.findViewById(R.id.server);

        if (server != null)
        {
            edTxtServer.setText(server);
        }
        else
        {
            // Clearing is needed because the same static view is reused, so text from an earlier
            // edit would otherwise remain.
            edTxtServer.setText(null);
        }

        btnSave = (Button) view.findViewById(R.id.buttonSave);
        // Replaces any listener set by an earlier showForm call, so only one save handler is ever
        // attached.
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                hideSoftKeyboard();
                final String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
                final String server = edTxtServer.getText().toString();

                // The check uses the untrimmed text; trimming happens only in enterToPortal when
                // the URL is built.
                if (server.isEmpty())
                {
                    MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorAllFieldsMustBeFilled));
                    return;
                }

                if (AppActivity.instance.isNetworkAvailable())
                {
                    enterToPortal(server);
                }
                else MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.noInternetConnection));
            }
        });
    }

    private static void enterToPortal(final String server)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                authProgress.setVisibility(View.VISIBLE);
            }
        });

        // The start page is pushed before the network call, so the failure branch has to pop it
        // again with removeTopPage.
        AccountJoystick.onPage = true;
        StartFragment fragment = new StartFragment("file:///android_asset/www/login.html", activity);
        AppActivity.instance.getNavigator().addPage(fragment);

        // The cast relies on the page just added being the navigator's current page.
        final IStartFragment fr = (IStartFragment) AppActivity.instance.getNavigator().getCurrentPage();
        final URL serverUrl = Utils.makeValidUrl(server.trim());

        // The app map is fetched off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                JSONObject json =  NetUtils.getAppMapJson(serverUrl);
                if (json != null) {
                    // optString returns an empty string when the key is absent, so fireStartApp
                    // never gets a null callback.
                    final String callback = json.optString("callback");
                    hideAuthForm();
                    AppActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fr.fireStartApp(server, callback);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            authProgress.setVisibility(View.GONE);
                            // The start page added for this portal goes again.
                            AccountJoystick.onPage = false;
                            AppActivity.instance.getNavigator().removeTopPage();
                        }
                    });
                    final String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
                    MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorInvalidServer));
                }
            }
        }).start();
    }

    private static void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

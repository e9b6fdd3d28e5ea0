/*
 * Shows and hides the start screen used to create or edit an account, holding the account being
 * edited in a static field. show records the account first and then asks the splash controller to
 * display StartFragment with the bundled start page. Callers read that account back with
 * getAccount while the form is open.
 */
package com.midavel.android.auth;

import android.os.Bundle;

import com.midavel.android.AppActivity;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.StartFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;

public class AuthForm {

    /**
     * Null in create mode; otherwise the account passed to showInEditMode, kept until the next
     * show.
     */
    private static UserAccount account = null;

    public static UserAccount getAccount() {
        return account;
    }

    public static void showInCreateMode() {
        show(null);
    }

    public static void showInEditMode(UserAccount account) {
        show(account);
    }

    private static void show(UserAccount account) {
        AuthForm.account = account;
        final Bundle arguments = new Bundle();
        arguments.putString("page", "file:///android_asset/www/start.html");
        AppActivity.instance.mSplashController.show(new Fn.VoidProcedure() {
            @Override
            public void call() {
                TopmostFragments.show(StartFragment.class, arguments);
            }
        });
    }

    public static void hide() {
        TopmostFragments.hide(StartFragment.class);
    }

    public static boolean isShowing() {
        return TopmostFragments.isShowing(StartFragment.class);
    }
}

package com.midavel.android.accounts;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The list of portal URLs the user has connected to, kept in the app's SharedPreferences as a JSON
 * array of strings.
 */
public final class BitrixMobileAccounts {
    private static final String PREFERENCES_NAME = "portal_accounts";
    private static final String KEY_ACCOUNTS = "accounts";

    private BitrixMobileAccounts() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new list in stored order; empty when nothing is stored or the stored text is unreadable.
     */
    public static ArrayList<String> getArrayAccounts(Context context) {
        final ArrayList<String> accounts = new ArrayList<String>();
        final String stored = preferences(context).getString(KEY_ACCOUNTS, null);
        if (stored != null) {
            try {
                final JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); ++i) {
                    accounts.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return accounts;
    }

    /**
     * Replaces the stored list with accounts.
     */
    public static void update(Context context, ArrayList<String> accounts) {
        final JSONArray array = new JSONArray();
        for (String account : accounts) {
            array.put(account);
        }
        preferences(context).edit().putString(KEY_ACCOUNTS, array.toString()).apply();
    }

    /**
     * Appends url unless the list already holds it.
     */
    public static void saveAccount(Context context, String url) {
        final ArrayList<String> accounts = getArrayAccounts(context);
        if (!accounts.contains(url)) {
            accounts.add(url);
            update(context, accounts);
        }
    }
}

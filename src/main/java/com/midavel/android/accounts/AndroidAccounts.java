/*
 * Registers an account with the Android AccountManager and sets up periodic contacts and calendar
 * sync for it. add builds the account name from the server host and user name, and stores the
 * password and connection details. It then turns sync on and schedules periods from shared
 * preferences. Finally it clears the per-account CardDAV and CalDAV preference files.
 */
package com.midavel.android.accounts;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.net.MalformedURLException;
import java.net.URL;

public class AndroidAccounts {
    public static void add(Context context, String accountType, String server, String username, String password) {
        try {
            URL url = new URL(server);
            String authAccount = url.getHost() + "/" + username;

            // add android account for contacts and calendars sync
            final android.accounts.Account account = new android.accounts.Account(authAccount, accountType);
            Bundle userData = new Bundle();
            userData.putString("server", server);
            userData.putString("username", username);
            userData.putString("authAccount", authAccount);
            userData.putString("accountType", accountType);

            AccountManager manager = AccountManager.get(context);
            manager.addAccountExplicitly(account, password, userData);

            // make contacts and calendars syncable for the account
            int sync = 1;
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, sync);
            ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, sync);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

            SharedPreferences PrefSettings = PreferenceManager.getDefaultSharedPreferences(context);
            // Periods are stored as strings of seconds, defaulting to 1800 for calendars and 3600
            // for contacts; a non-numeric value makes Long.valueOf throw NumberFormatException,
            // which is not caught here.
            String calFreq = PrefSettings.getString("key_calendar_sync_period", "1800");
            String contactsFreq = PrefSettings.getString("key_contact_sync_period",  "3600");

            // Add a sync for the contacts
            addSyncFrequency(account, ContactsContract.AUTHORITY, Long.valueOf(contactsFreq));
            // Add a sync for the calendars
            addSyncFrequency(account, CalendarContract.AUTHORITY, Long.valueOf(calFreq));

            // clear all preferences in cardDAV&calDAV storages for the account
            context.getSharedPreferences(("BXCardDav/"+authAccount).replaceAll("/", "_"), Context.MODE_PRIVATE).edit().clear().commit();
            // Slashes become underscores in the file name, so host.example/user1 clears
            // BXCalDav_host.example_user1; the CardDAV line above does the same with its prefix.
            context.getSharedPreferences(("BXCalDav/"+authAccount).replaceAll("/", "_"), Context.MODE_PRIVATE).edit().clear().commit();
        }
        catch (MalformedURLException e) {
            // The URL is parsed first, so a malformed server string returns before anything is
            // registered.
            e.printStackTrace();
        }
    }

    /**
     * Android keeps one periodic sync per account, authority and extras, so calling this again
     * with empty extras updates the period instead of adding a second sync.
     */
    public static void addSyncFrequency(android.accounts.Account account, String authority, long seconds) {
        ContentResolver.addPeriodicSync(account, authority, new Bundle(), seconds);
    }
}

/*
 * Calls AndroidAccounts.add once and checks, through Robolectric's AccountManager and
 * ContentResolver, the account it creates. The checks cover the account's name, password and
 * server data, and its contacts and calendar sync settings.
 */
package com.midavel.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidAccountsTest {

    @Test
    public void addRegistersTheAccountForContactsAndCalendarSync() {
        Context context = RuntimeEnvironment.getApplication();
        AndroidAccounts.add(context, "ru.calreto.app", "http://127.0.0.1:8765", "admin", "secret");

        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("ru.calreto.app");
        assertEquals(1, accounts.length);
        Account account = accounts[0];
        // The account name is host, then "/", then login, with the port dropped from the server
        // URL.
        assertEquals("127.0.0.1/admin", account.name);
        assertEquals("secret", manager.getPassword(account));
        assertEquals("http://127.0.0.1:8765", manager.getUserData(account, "server"));
        // 1 means the account is syncable for that authority.
        assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
        assertEquals(1, ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        List<PeriodicSync> contacts = ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY);
        List<PeriodicSync> calendars = ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY);
        // PeriodicSync.period is in seconds: contacts every hour, calendar every half hour.
        assertEquals(3600, contacts.get(0).period);
        assertEquals(1800, calendars.get(0).period);
    }
}

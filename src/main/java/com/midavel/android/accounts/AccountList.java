/*
 * A linked list of Account objects with nothing added.
 */
package com.midavel.android.accounts;

import java.util.LinkedList;

public class AccountList extends LinkedList<Account> {

}

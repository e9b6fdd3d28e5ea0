/*
 * Keeps a connectivity state that startListening reads once and that a broadcast receiver
 * registered by it updates afterwards. Each broadcast also posts a message to every registered
 * handler, while getState can be polled from any thread. Until startListening runs the state stays
 * UNKNOWN and no handler is called.
 */
package com.midavel.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Follows connectivity changes. Each change updates getState() and sends every registered
 * handler its message code.
 */
public class NetworkConnectivityListener {

    public enum State {
        UNKNOWN, CONNECTED, NOT_CONNECTED
    }

    /**
     * LinkedHashMap notifies handlers in the order they were registered; registering the same
     * handler again replaces its code instead of adding a second entry.
     */
    private final Map<Handler, Integer> handlers = new LinkedHashMap<Handler, Integer>();
    /**
     * Volatile so getState sees the receiver's writes without taking a lock.
     */
    private volatile State state = State.UNKNOWN;
    private boolean listening = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                return;
            // When the broadcast says there is no network at all, the query is skipped; otherwise
            // the active network is checked.
            state = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ?
                    State.NOT_CONNECTED : queryState(context);
            notifyHandlers();
        }
    };

    public NetworkConnectivityListener() {
    }

    /**
     * Reads the current state and registers for changes; later calls do nothing.
     */
    public synchronized void startListening(Context context) {
        if (listening)
            return;
        // Start and stop both resolve to the application context, so the receiver is unregistered
        // from the same context it was registered on.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The initial reading is stored before registering, and handlers are not notified of it.
        state = queryState(appContext);
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        listening = true;
    }

    /**
     * Stops what startListening started.
     */
    public synchronized void stopListening(Context context) {
        if (!listening)
            return;
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appContext.unregisterReceiver(receiver);
        listening = false;
    }

    /**
     * handler receives a message with code what on every connectivity change.
     */
    public void registerHandler(Handler handler, int what) {
        synchronized (handlers) {
            handlers.put(handler, what);
        }
    }

    public State getState() {
        return state;
    }

    private void notifyHandlers() {
        synchronized (handlers) {
            // Holding the lock here makes registerHandler wait until every message is queued.
            for (Map.Entry<Handler, Integer> entry : handlers.entrySet())
                entry.getKey().sendMessage(entry.getKey().obtainMessage(entry.getValue()));
        }
    }

    private static State queryState(Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return State.UNKNOWN;
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network and one that is not yet connected both count as NOT_CONNECTED.
        return networkInfo != null && networkInfo.isConnected() ? State.CONNECTED : State.NOT_CONNECTED;
    }
}

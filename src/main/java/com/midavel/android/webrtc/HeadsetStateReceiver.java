package com.midavel.android.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners, on the UI thread, whether a wired headset is plugged in: on each plug or unplug
 * broadcast and on request.
 */
public class HeadsetStateReceiver extends BroadcastReceiver {

    public interface Listener {
        void onStateChanged(boolean pluggedIn);
    }

    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public HeadsetStateReceiver(Context context) {
        this.context = context;
    }

    /**
     * Starts receiving ACTION_HEADSET_PLUG. The broadcast is sticky, so the current state arrives
     * at once.
     */
    public void register() {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Reports the current state from AudioManager.
     */
    @SuppressWarnings("deprecation")
    public void queryHeadsetState() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        notifyListeners(audioManager.isWiredHeadsetOn());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // "state": 1 plugged in, 0 unplugged.
            notifyListeners(intent.getIntExtra("state", 0) == 1);
        }
    }

    private void notifyListeners(final boolean pluggedIn) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onStateChanged(pluggedIn);
                }
            }
        });
    }
}

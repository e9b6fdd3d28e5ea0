package com.midavel.android.webrtc;

import org.apache.cordova.CordovaPlugin;

/**
 * The page's bridge to the call interface (ConversationUi). For now it holds the types the
 * interface is driven with: the state to show (UiConfig) and the user's commands back (Commands).
 */
public class MobileWebrtcCordovaPlugin extends CordovaPlugin {

    public MobileWebrtcCordovaPlugin() {
    }

    /**
     * What the call interface shows. Public fields, so that it maps to and from JSON directly.
     */
    public static class UiConfig {
        public UiState state;
        public String message;
        public boolean video;
        public UserInfo caller;
        public UserInfo recipient;
        /** The page's own call data, handed back unchanged with onAnswer and onDecline. */
        public Object data;

        public enum UiState {
            outgoing_call,
            incoming_call,
            conversation,
            fail_call
        }

        public static class UserInfo {
            public String name;
            /** URL of the avatar image. */
            public String avatar;
        }
    }

    /**
     * The user's actions in the call interface.
     */
    public interface Commands {
        void onAnswer(Object data);

        void onDecline(Object data);

        void onCallback();

        void setAudioEnabled(boolean enabled);

        void updateStats();
    }
}

package com.midavel.android.webrtc;

import com.midavel.android.plugin.BitrixMiscCordovaPlugin;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.plugin.MiscJsAPI;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;

import flexjson.JSONDeserializer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * The page's bridge to the call interface (ConversationUi): its actions show the interface in a
 * state (UiConfig), drive its timer and quality meter and close it; the user's commands go back to
 * the calling page as BX.onCustomEvent('&lt;command&gt;', [argument]) (see Commands).
 */
public class MobileWebrtcCordovaPlugin extends BitrixMiscCordovaPlugin {

    private ConversationUi conversationUi = null;

    private final Commands commands = new Commands() {
        @Override
        public void onAnswer(Object data) {
            sendEvent("onAnswer", data);
        }

        @Override
        public void onDecline(Object data) {
            sendEvent("onDecline", data);
        }

        @Override
        public void onCallback() {
            sendEvent("onCallback", null);
        }

        @Override
        public void setAudioEnabled(boolean enabled) {
            sendEvent("setAudioEnabled", enabled);
        }

        @Override
        public void updateStats() {
            sendEvent("updateStats", null);
        }
    };

    public MobileWebrtcCordovaPlugin() {
    }

    private void sendEvent(String name, Object argument) {
        final BitrixMobile.JsCustomEvent event = new BitrixMobile.JsCustomEvent(name);
        if (argument != null)
            event.parameters = argument instanceof String ? JSONObject.quote((String) argument) : argument.toString();
        ((WebViewFragment) ((WebView) webView).getParentFragment()).executeJsEventHandler(event);
    }

    private void runOnUiThread(final Runnable action) {
        cordova.getActivity().runOnUiThread(action);
    }

    /** Shows the call interface (made on first use) in the state the page gives. */
    @MiscJsAPI
    public PluginResult setState(JSONObject json) {
        // the page's call data goes back to it as it came (JSON), so it is kept out of the binding
        final Object data = json.remove("data");
        final UiConfig config = new JSONDeserializer<UiConfig>().deserialize(json.toString(), UiConfig.class);
        config.data = data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (conversationUi == null)
                    conversationUi = new ConversationUi(cordova.getActivity(), commands);
                conversationUi.show();
                conversationUi.setState(config);
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /** Starts the conversation time counter; each second it also asks the page for stats (updateStats). */
    @MiscJsAPI
    public PluginResult startTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversationUi.startTimer();
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    /** The page's answer to updateStats: the transmission rate in bytes per second. */
    @MiscJsAPI
    public PluginResult updateNetworkQualityMeter(final float transmissionSpeed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversationUi.updateNetworkQualityMeter(transmissionSpeed);
            }
        });
        return new PluginResult(PluginResult.Status.OK);
    }

    @MiscJsAPI
    public PluginResult close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (conversationUi != null)
                    conversationUi.close();
            }
        });
        return new PluginResult(PluginResult.Status.OK);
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

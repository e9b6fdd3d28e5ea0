/*
 * Checks how BitrixMiscCordovaPlugin.execute dispatches a page action by name to a method of a
 * subclass. The nested Plugin records what its methods receive, and the tests call execute
 * directly with JSON arguments. They show that only a method marked @MiscJsAPI and given the right
 * number of arguments runs. They also show that "yes"/"no" strings and JSON booleans both arrive
 * as Boolean. Finally, they show that the returned PluginResult reaches the page through a real
 * CallbackContext.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitrixMiscCordovaPluginTest {

    /** A page-callable plugin as the bridge sees it: actions are annotated methods. */
    public static class Plugin extends BitrixMiscCordovaPlugin {
        /**
         * The fields keep the last arguments seen, so a test can read them after execute returns.
         */
        String text;
        JSONObject object;
        Boolean flag;
        boolean plainCalled;

        @MiscJsAPI
        public PluginResult take(String text, JSONObject object, Boolean flag) {
            this.text = text;
            this.object = object;
            this.flag = flag;
            return new PluginResult(PluginResult.Status.OK);
        }

        /**
         * Carries no annotation, so a call by its name must not run it; plainCalled proves that.
         */
        public PluginResult plain() {
            plainCalled = true;
            return new PluginResult(PluginResult.Status.OK);
        }
    }

    @Test
    public void matchingArgumentsRunTheAnnotatedMethod() throws Exception {
        Plugin plugin = new Plugin();
        JSONArray args = new JSONArray("[\"hello\", {\"a\": 1}, \"yes\"]");

        // A null CallbackContext is passed; only the mapping of the three JSON items onto String,
        // JSONObject and Boolean is checked here.
        assertTrue(plugin.execute("take", args, null));
        assertEquals("hello", plugin.text);
        assertEquals(1, plugin.object.getInt("a"));
        assertEquals(Boolean.TRUE, plugin.flag);

        assertTrue(plugin.execute("take", new JSONArray("[\"x\", {}, \"no\"]"), null));
        assertEquals(Boolean.FALSE, plugin.flag);
        assertTrue(plugin.execute("take", new JSONArray("[\"x\", {}, true]"), null));
        assertEquals(Boolean.TRUE, plugin.flag);
        // Built with put rather than parsed text, so the string holds a real quote, backslash and
        // newline, which must reach the method unchanged.
        assertTrue(plugin.execute("take", new JSONArray().put("say \"hi\" \\ \n/").put(new JSONObject()).put(true), null));
        assertEquals("say \"hi\" \\ \n/", plugin.text);
    }

    @Test
    public void theResultGoesToThePagesCallback() throws Exception {
        CordovaWebView page = new CordovaWebView(RuntimeEnvironment.getApplication());
        // "7" is the callback id; the script shows success true, status 1 for OK, a null message
        // and keepCallback false.
        assertTrue(new Plugin().execute("take", new JSONArray("[\"x\", {}, true]"), new CallbackContext("7", page)));
        assertEquals("cordova.callbackFromNative(\"7\", true, 1, [null], false);", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void wrongArgumentCountOrMissingAnnotationGivesFalse() throws Exception {
        Plugin plugin = new Plugin();

        // One item for a three-parameter method gives false. plain shows that an unannotated
        // method also gives false without being called. absent names no method at all.
        assertFalse(plugin.execute("take", new JSONArray("[\"only one\"]"), null));
        assertFalse(plugin.execute("plain", new JSONArray(), null));
        assertFalse(plugin.plainCalled);
        assertFalse(plugin.execute("absent", new JSONArray(), null));
    }
}

package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitrixMiscCordovaPluginTest {

    /** A page-callable plugin as the bridge sees it: actions are annotated methods. */
    public static class Plugin extends BitrixMiscCordovaPlugin {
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

        public PluginResult plain() {
            plainCalled = true;
            return new PluginResult(PluginResult.Status.OK);
        }
    }

    @Test
    public void matchingArgumentsRunTheAnnotatedMethod() throws Exception {
        Plugin plugin = new Plugin();
        JSONArray args = new JSONArray("[\"hello\", {\"a\": 1}, \"yes\"]");

        assertTrue(plugin.execute("take", args, null));
        assertEquals("hello", plugin.text);
        assertEquals(1, plugin.object.getInt("a"));
        assertEquals(Boolean.TRUE, plugin.flag);

        assertTrue(plugin.execute("take", new JSONArray("[\"x\", {}, \"no\"]"), null));
        assertEquals(Boolean.FALSE, plugin.flag);
        assertTrue(plugin.execute("take", new JSONArray("[\"x\", {}, true]"), null));
        assertEquals(Boolean.TRUE, plugin.flag);
    }

    @Test
    public void wrongArgumentCountOrMissingAnnotationGivesFalse() throws Exception {
        Plugin plugin = new Plugin();

        assertFalse(plugin.execute("take", new JSONArray("[\"only one\"]"), null));
        assertFalse(plugin.execute("plain", new JSONArray(), null));
        assertFalse(plugin.plainCalled);
        assertFalse(plugin.execute("absent", new JSONArray(), null));
    }
}

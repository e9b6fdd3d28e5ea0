/*
 * Describes one toolbar button's placement, label, callback, action, icon and width class, filled
 * in from a JSON object or from a short button name.
 */
package com.midavel.android.classes;

import android.graphics.Bitmap;

import com.midavel.android.AppActivity;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonSetting {

	/**
	 * Types listed here make the button WIDE; any other type keeps the SMALL default.
	 */
	private final static String[] WIDE_BUTTON_TYPES = new String[] {	"default", "back_text", "right_text", "text" };

	public static enum Position {LEFT, RIGHT};
	public static enum Format {SMALL, WIDE};
	public String action = null;
	public String text = null;
    public String jsCallback = null;
	public Format format = Format.SMALL;
	public Position position = Position.RIGHT;
	public Bitmap icon = null;

	public ButtonSetting() {}
    public ButtonSetting(String buttonName) {
        JSONObject button = generateJSON(buttonName);
        if (button != null)
            parseJSON(button);
    }
	public ButtonSetting(JSONObject button) {
		if (button != null)
			parseJSON(button);
	}

    /**
     * Only the name "menu", in any case, yields a description, {type: menu}; any other name
     * returns null, so the button keeps its defaults.
     */
    private JSONObject generateJSON(String buttonName) {
        JSONObject button = null;
        if(buttonName.equalsIgnoreCase("menu")) {
            try {
                button = new JSONObject("{ type : \"menu\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return button;
    }

	private void parseJSON(JSONObject button) {

		// Only the exact string "left" selects LEFT; a missing or different value gives RIGHT.
		position = button.optString("position").equals("left") ? Position.LEFT : Position.RIGHT;

		 text = button.optString("name", null);
         jsCallback = button.optString("callback", null);
		 action = button.optString("action", null);

		String type = button.optString("type", "default");
		Object drawable = AppActivity.instance.getAppConfig().buttons.types.get(type);

		// The icon is looked up in the app config's table of button types, keyed by type
		// (defaulting to "default"), and is kept only when it is a Bitmap.
		icon = (drawable instanceof Bitmap) ? (Bitmap)drawable : null;

        if(ArrayUtils.contains(WIDE_BUTTON_TYPES, type))
            format = Format.WIDE;
	}

}

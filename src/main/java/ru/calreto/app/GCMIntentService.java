/*
 * Ties the library's push intent service to a fixed sender id and to MainActivity as the activity
 * class.
 */
package ru.calreto.app;

import com.midavel.android.GCMBitrixIntentService;

public class GCMIntentService extends GCMBitrixIntentService {
    public static String APP_SENDER_ID = "123456789012"; // R.string.sender_id, the id AppActivity registers with
	public static Class APP_ACTIVITY_CLASS = MainActivity.class;
	/**
	 * Services are created through a no-argument constructor, so both values come from the static
	 * fields.
	 */
	public GCMIntentService() {
		super(APP_SENDER_ID, APP_ACTIVITY_CLASS);
	}
}

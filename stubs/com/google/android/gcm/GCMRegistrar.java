// Stand-in for the old GCM client's com.google.android.gcm.GCMRegistrar (served by no registry). It does the
// device side only: no Google server exists, so register() makes the registration id itself.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Registration helpers of the GCM client; the registration id is kept in SharedPreferences. */
public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device cannot use GCM (API level below 8). */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
    }

    /**
     * Throws IllegalStateException unless the app declares and uses &lt;package&gt;.permission.C2D_MESSAGE
     * and has a receiver for com.google.android.c2dm.intent.RECEIVE.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + packageName, e);
        }
        boolean declared = false;
        if (info.permissions != null)
            for (int i = 0; i < info.permissions.length; i++)
                declared |= permission.equals(info.permissions[i].name);
        if (!declared)
            throw new IllegalStateException("Application does not define permission " + permission);
        if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission))
            throw new IllegalStateException("Application does not use permission " + permission);
        if (packageManager.queryBroadcastReceivers(new Intent(ACTION_RECEIVE).setPackage(packageName), 0).isEmpty())
            throw new IllegalStateException("No receiver for action " + ACTION_RECEIVE);
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the app for the given senders. The id (a stable hash of package and senders) comes
     * back, as from the server, in a REGISTRATION broadcast to the app's own package.
     */
    public static void register(Context context, String... senderIds) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(packageName);
        intent.putExtra(EXTRA_REGISTRATION_ID, makeRegistrationId(packageName, senderIds));
        Log.d(TAG, "registering " + packageName + " for senders " + Arrays.toString(senderIds));
        context.sendBroadcast(intent);
    }

    private static String makeRegistrationId(String packageName, String[] senderIds) {
        StringBuilder source = new StringBuilder(packageName);
        for (String senderId : senderIds)
            source.append(':').append(senderId);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"));
            StringBuilder id = new StringBuilder("APA91");
            for (byte b : digest)
                id.append(String.format("%02x", b & 0xff));
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

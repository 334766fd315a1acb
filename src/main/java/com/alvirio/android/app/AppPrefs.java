/*
 * Defines the key names under which the app stores user login data and notification settings.
 * getPreferences returns the app's default SharedPreferences, so every caller using these keys
 * reads and writes the same store.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

	//Users
    public static final String EMAIL = "email";
    /**
     * Preference key for the stored password hash.
     */
    public static final String PASSWORD_HASH = "hash";
    /**
     * Preference key for the server session cookie.
     */
    public static final String SESSION_COOKIE = "session";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Keys for the user's notification settings, kept in the same default preferences file.
     */
    public static class Notifications {
        public static final String ENABLED = "enable_notifications";
        public static final String RINGTONE = "notification_ringtone";
        public static final String VIBRATE = "notification_vibrate";
        public static final String LED = "notification_led";
        public static final String FRIEND_REQUESTS = "notification_friend_requests";
        public static final String VING_BACKS = "notification_ving_backs";
        public static final String VING_BACKS_FRIENDS = "notification_ving_backs_friends";
        public static final String VING_PRIVATE = "notification_ving_private";
        public static final String FRIEND_CONFIRMS = "notification_friend_confirms";
        public static final String INTERVAL = "notification_interval";
    }
    
}

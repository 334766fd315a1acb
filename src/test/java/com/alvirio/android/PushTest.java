/*
 * Exercises push notifications by broadcasting GCM intents and running GCMIntentService by hand on
 * whatever the receiver started. The tests cover registration on first sign-in with default
 * settings, resending the id after a new sign-in, and falling back to the sign-in screen when no
 * credentials are stored. They also cover one notification per message, messages with missing
 * fields, push errors turning notifications off, settings changes sent or unregistered on leaving,
 * and unregistering on log-out. registered reads the id the backend holds for alice, so each check
 * compares the device side with the server side.
 */
package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.alvirio.android.app.AppPrefs;
import com.alvirio.android.app.FriendManagementActivity;
import com.alvirio.android.app.FriendManagementAddActivity;
import com.alvirio.android.app.GCMIntentService;
import com.alvirio.android.app.SignInActivity;
import com.alvirio.android.app.VingAppPreferencesActivity;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.app.VingHomeActivity;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

    /** Runs the push service on what the receiver handed on, as the host would. */
    private static void runStartedServices() {
        idle();
        Intent intent;
        // Loops until no service is left, because handling one intent can start another. Calling
        // onHandleIntent directly runs the work on the test thread.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
            idle();
        }
    }

    private static void deliver(Intent push) {
        // The category set to the package name is what lets the app's GCM receiver take the
        // broadcast.
        push.addCategory(app().getPackageName());
        app().sendBroadcast(push);
        runStartedServices();
    }

    private static String registered() {
        // Returns null when the backend holds no gcm settings for user 1.
        return backend.user(1).gcm == null ? null : backend.user(1).gcm.get("register_id");
    }

    @Test
    public void firstSignInRegistersAndSendsTheIdWithDefaults() {
        signIn("alice@example.com", "secret1");
        // The first sign-in turns notifications on by default.
        assertTrue(AppPrefs.getPreferences(app()).getBoolean("enable_notifications", false));
        runStartedServices();
        assertTrue(GCMRegistrar.isRegistered(app()));
        assertEquals(GCMRegistrar.getRegistrationId(app()), registered());
        // The defaults sent with the id are interval "0" and friend confirmations on.
        assertEquals("0", backend.user(1).gcm.get("notification_interval"));
        assertEquals("true", backend.user(1).gcm.get("friend_confirms"));
    }

    @Test
    public void failedSendSignsInAgainAndResends() {
        signIn("alice@example.com", "secret1");
        // The expired session makes the first upload of the id fail, so the service must sign in
        // again and resend.
        AppPrefs.getPreferences(app()).edit().putString("session", "VMSessId=expired").commit();
        runStartedServices();
        assertEquals(GCMRegistrar.getRegistrationId(app()), registered());
    }

    @Test
    public void failedSendWithoutStoredCredentialsOpensSignInInANewTask() {
        // No one has signed in, so no credentials are stored when registration happens.
        GCMRegistrar.register(app(), "YOUR_GCM_SENDER_ID");
        runStartedServices();
        Intent signIn = nextStarted();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // The sign-in screen is started from a service, so it needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static Notification push(String activity) {
        return push(activity, "12");
    }

    private static Notification push(String activity, String parentVingId) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "bob replied");
        push.putExtra("activitytoopen", activity);
        push.putExtra("parentvingid", parentVingId);
        deliver(push);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A push without a type posts nothing; otherwise exactly one notification exists, because
        // each push replaces the one before.
        assertEquals(activity == null ? 0 : 1, shadowOf(nm).getAllNotifications().size());
        return activity == null ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private static Intent tapTarget(Notification notification) {
        // The intent saved in the notification's PendingIntent is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messagesPostOneNotificationThatOpensTheirScreen() {
        Intent home = tapTarget(push("ving_back"));
        assertEquals(VingHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(12, home.getIntExtra(VingHomeActivity.EXTRA_PARENT_VING_ID, 0));
        // ving_back carries page -1 along with the parent ving id.
        assertEquals(-1, home.getIntExtra(VingHomeActivity.EXTRA_PAGE_VIEW, 0));
        Intent blog = tapTarget(push("ving_blog"));
        assertEquals(12, blog.getIntExtra(VingHomeActivity.EXTRA_PARENT_VING_ID, 0));
        assertEquals(FriendManagementAddActivity.class.getName(), tapTarget(push("friend_request")).getComponent().getClassName());
        assertEquals(FriendManagementActivity.class.getName(), tapTarget(push("friend_add")).getComponent().getClassName());
    }

    @Test
    public void messageWithoutTypeOrParentIdIsNoCrash() {
        assertNull(push(null));
        Intent home = tapTarget(push("ving_private", null));
        // A missing parent id and a non-numeric one both fall back to 0.
        assertEquals(0, home.getIntExtra(VingHomeActivity.EXTRA_PARENT_VING_ID, -1));
        assertEquals(0, tapTarget(push("ving_back", "abc")).getIntExtra(VingHomeActivity.EXTRA_PARENT_VING_ID, -1));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void pushErrorTurnsNotificationsOffInSettings() {
        AppPrefs.getPreferences(app()).edit().putBoolean("enable_notifications", true).commit();
        Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        error.putExtra("error", "SERVICE_NOT_AVAILABLE");
        deliver(error);
        // The error removes the preference entirely, and the settings checkbox then shows
        // unchecked.
        assertFalse(AppPrefs.getPreferences(app()).contains("enable_notifications"));
        VingAppPreferencesActivity settings = launch(VingAppPreferencesActivity.class);
        assertFalse(((CheckBoxPreference) ((PreferenceActivity) settings).findPreference("enable_notifications")).isChecked());
    }

    @Test
    public void settingsSendChangesOrUnregisterOnLeaving() {
        signIn("alice@example.com", "secret1");
        runStartedServices();
        launch(VingHomeActivity.class);
        VingAppPreferencesActivity settings = launch(VingAppPreferencesActivity.class);
        @SuppressWarnings("deprecation")
        ListPreference interval = (ListPreference) ((PreferenceActivity) settings).findPreference("notification_interval");
        assertEquals("AlviRio will receive alerts instantly.", interval.getSummary().toString());
        AppPrefs.getPreferences(app()).edit().putString("notification_interval", "120").commit();
        // The summary follows the stored value: "0" reads as instant and "120" as every 2 hours.
        assertEquals("AlviRio will receive alerts every 2 hours.", interval.getSummary().toString());
        // Leaving settings sends the changed interval to the backend.
        settings.onBackPressed();
        idle();
        assertEquals("120", backend.user(1).gcm.get("notification_interval"));

        settings = launch(VingAppPreferencesActivity.class);
        AppPrefs.getPreferences(app()).edit().putBoolean("enable_notifications", false).commit();
        // Turning notifications off and leaving unregisters from GCM and clears the id on the
        // backend.
        settings.onBackPressed();
        runStartedServices();
        assertNull(registered());
        assertFalse(GCMRegistrar.isRegistered(app()));

        settings = launch(VingAppPreferencesActivity.class);
        AppPrefs.getPreferences(app()).edit().putBoolean("enable_notifications", true).commit();
        // Turning them back on registers again and sends the new id.
        settings.onBackPressed();
        runStartedServices();
        assertEquals(GCMRegistrar.getRegistrationId(app()), registered());
    }

    @Test
    public void logOutWhileRegisteredUnregisters() {
        signIn("alice@example.com", "secret1");
        runStartedServices();
        launch(VingHomeActivity.class);
        // Logging out while registered also unregisters and clears the backend's id.
        VingApp.logOut(app());
        runStartedServices();
        assertNull(registered());
        assertFalse(VingApp.isLoggedIn(app()));
    }
}

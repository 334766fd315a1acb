/*
 * Holds process-wide login and wall state in static fields, and runs the network calls behind that
 * state as AsyncTasks. Each refresh or login task builds an ApiWorker on a background thread. On
 * the UI thread it then stores the result in a static field and passes it to the listener. Login
 * results go through setLogin: on success it saves the session cookie and hash to preferences and
 * may register for push messages, and on failure it calls logOut, which wipes the stored
 * credentials. Whether a user counts as logged in is read from the saved session preference, not
 * from the in-memory flag.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.alvirio.android.R;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingFriendSearch;
import com.alvirio.android.data.VingOtherUserWall;
import com.alvirio.android.data.VingPublicWall;
import com.alvirio.android.data.VingUser;
import com.alvirio.android.data.VingWall;
import com.alvirio.android.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VingApp {

    private static final String TAG = "VingApp";

    /**
     * Written by setLogin and logOut. isLoggedIn does not read this field; it checks the saved
     * session preference instead.
     */
    private static boolean loggedIn = false;
    /**
     * In-memory copy of the cookie from the last successful login, null until setLogin succeeds.
     * Worker calls read the cookie from preferences, not from this field.
     */
    private static String sessionCookie;
    /**
     * Latest result of each refresh task. Each is replaced on the UI thread in onPostExecute,
     * returned as-is by its getter, and null until the matching refresh completes.
     */
    private static VingWall wall;
    private static VingPublicWall publicwall;
    private static VingWall userwall;
    private static VingOtherUserWall otherUserwall;
    private static VingFriendSearch friendSearchList;

    /**
     * Expects params as {Context, OnWallRefreshListener}. The API call uses the session cookie
     * saved in preferences.
     */
    private static class AsyncGetVingWall extends AsyncTask<Object, Void, VingWall> {
        OnWallRefreshListener listener;
        Context context;

        @Override
        protected VingWall doInBackground(Object... params) {
            if (params != null && params.length > 0) {
                context = (Context) params[0];
                listener = (OnWallRefreshListener) params[1];
            }
            ApiWorker worker = new ApiWorker(getSessionCookie(context));
            return worker.getVingWall();
        }

        @Override
        protected void onPostExecute(VingWall responseWall) {
            wall = responseWall;
            // The listener is called after the static field is updated, so getWall() already
            // returns the new wall inside the callback.
            listener.onWallRefreshComplete(wall);
        }
    }

    /**
     * Params are positional: {Integer user id, Context, listener}, in the same order that
     * refreshVingOtherUserWall passes them.
     */
    public static class AsyncGetVingOtherUserWall extends AsyncTask<Object, Void, VingOtherUserWall> {
        OnOtherUserWallRefreshListener listener;
        Context context;
        Integer currentVingUserID;

        @Override
        protected VingOtherUserWall doInBackground(Object... params) {
            currentVingUserID = (Integer) params[0];
            context = (Context) params[1];
            listener = (OnOtherUserWallRefreshListener) params[2];
            ApiWorker worker = new ApiWorker(getSessionCookie(context));
            return worker.getVingOtherUserWall(currentVingUserID);
        }

        @Override
        protected void onPostExecute(VingOtherUserWall responseWall) {
            otherUserwall = responseWall;
            listener.onOtherUserWallRefreshComplete(otherUserwall);
        }
    }

    private static class AsyncGetVingPublicWall extends AsyncTask<Object, Void, VingPublicWall> {
        OnPublicWallRefreshListener listener;
        Context context;

        @Override
        protected VingPublicWall doInBackground(Object... params) {
            if (params != null && params.length > 0) {
                context = (Context) params[0];
                listener = (OnPublicWallRefreshListener) params[1];
            }
            ApiWorker worker = new ApiWorker(getSessionCookie(context));
            return worker.getVingPublicWall();
        }

        @Override
        protected void onPostExecute(VingPublicWall responseWall) {
            publicwall = responseWall;
            // Unlike the other wall tasks, this one tolerates a null listener; the result is still
            // cached in publicwall.
            if (listener != null) {
                listener.onPublicWallRefreshComplete(publicwall);
            }
        }
    }

    /**
     * Params are {Context, listener, Boolean autoLogin, String password or null}. A non-null
     * fourth value is sent as the credential; otherwise the hash saved in preferences is used.
     * With an empty email or credential no request is made and the result is null, which
     * onPostExecute treats as a failed login.
     */
    private static class AsyncLogin extends AsyncTask<Object, Void, LoginResponse> {
        OnLoginListener listener;
        Context context;
        boolean autoLogin;

        @Override
        protected LoginResponse doInBackground(Object... params) {
            if (params != null && params.length > 0) {
                context = (Context) params[0];
                listener = (OnLoginListener) params[1];
                autoLogin = (Boolean) params[2];
            }

            String email = AppPrefs.getPreferences(context).getString("email", "");
            String hash;
            if (params != null && params.length > 3 && params[3] != null) {
                hash = (String) params[3];
            } else {
                hash = AppPrefs.getPreferences(context).getString("hash", "");
            }
            ApiWorker worker = new ApiWorker();
            Log.e(TAG, "emailLogin " + email);
            LoginResponse loginResponse = null;
            if ((!email.isEmpty()) && (!hash.isEmpty())) {
                // Auto-login sends the credential to doAutoLogin; otherwise it goes to
                // doUserLogin.
                if (autoLogin) {
                    loginResponse = worker.doAutoLogin(email, hash);
                } else {
                    loginResponse = worker.doUserLogin(email, hash);
                }
            }
            return loginResponse;
        }

        @Override
        protected void onPostExecute(LoginResponse loginResponse) {
            // setLogin runs first, so on failure logOut has already wiped the stored credentials
            // before any screen reacts.
            setLogin(context, loginResponse);
            Log.e(TAG, "loginResponse " + (loginResponse != null && loginResponse.isSuccess()));
            // On failure from any context other than the sign-in screen, the user is sent to
            // SignInActivity with loginResponseAttempt 1, and the listener is not called. On
            // success, or when the context's string form starts with the SignInActivity class
            // name, the listener gets the response instead.
            if ((loginResponse == null || !loginResponse.isSuccess())
                    && !(String.valueOf(context)).startsWith("com.alvirio.android.app.SignInActivity")) {
                Intent i = new Intent(context, SignInActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SignInActivity.loginResponseAttempt = 1;
                SignInActivity.moveToBack = false;
                context.startActivity(i);
            } else {
                if (listener != null) {
                    listener.onLoginListenerComplete(loginResponse);
                }
            }
        }
    }

    /**
     * Params are {registration id, Integer user id, Context}. Once the server call returns, all
     * preferences are cleared.
     */
    public static class AsyncUnsetRegistration extends AsyncTask<Object, Void, Void> {
        String regID;
        int userID;
        Context context;

        @Override
        protected Void doInBackground(Object... params) {
            regID = (String) params[0];
            userID = (Integer) params[1];
            context = (Context) params[2];
            ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
            api.unsetRegistrationID(regID, userID);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // On commit, Editor.clear is applied before any puts. The result is therefore empty
            // preferences except session stored as an empty string, which isLoggedIn reads as
            // logged out.
            SharedPreferences.Editor editor = AppPrefs.getPreferences(context).edit();
            editor.putString("session", "");
            editor.clear();
            editor.commit();
        }
    }

    /**
     * When registered for push messages, this unregisters, blanks the email and hash now, and
     * leaves the full wipe to AsyncUnsetRegistration after the server has been told. Otherwise
     * everything is wiped at once.
     */
    public static void logOut(Context context) {
        loggedIn = false;
        SharedPreferences.Editor editor = AppPrefs.getPreferences(context).edit();

        //unset notifications
        if (GCMRegistrar.isRegistered(context)) {
            GCMRegistrar.unregister(context);
            editor.putString("email", "");
            editor.putString("hash", "");
            editor.commit();

            String regId = GCMRegistrar.getRegistrationId(context);
            // The user id stays 0 when no wall has been loaded; otherwise it comes from the first
            // profile entry of the cached wall.
            int vingCurrentUserID = 0;
            if (VingApp.getWall() != null) {
                VingUser user = VingApp.getWall().profile.get(0);
                vingCurrentUserID = user.getVingUserID();
            }
            new AsyncUnsetRegistration().execute(new Object[]{regId, vingCurrentUserID, context});

        } else {
            // Uses the same clear-first commit: all keys are removed, then session and hash are
            // written as empty strings.
            editor.putString("session", "");
            editor.putString("hash", "");
            editor.clear();
            editor.commit();
        }

    }

    /**
     * A null result counts as a failure, and a failure calls logOut. On success, the cookie is
     * saved in memory and in preferences. If the response also carries a non-blank hashed
     * password, that hash is stored. If notifications were off, their defaults are then set and
     * push registration is requested.
     */
    public static void setLogin(Context context, LoginResponse loginResult) {
        if (loginResult == null) {
            loggedIn = false;
        } else {
            loggedIn = loginResult.isSuccess();
        }

        if (!loggedIn) {
            VingApp.logOut(context);
        } else {
            sessionCookie = loginResult.getSessionCookie();
            SharedPreferences.Editor editor = AppPrefs.getPreferences(context).edit();
            editor.putString("session", sessionCookie);
            editor.commit();

            // Read from the committed preferences, before the hash editor below changes anything.
            boolean enable_notifications = AppPrefs.getPreferences(context).getBoolean("enable_notifications", false);

            if (StringUtils.isNotBlank(loginResult.getHashedPassword())) {

                // Store the hashed password
                SharedPreferences.Editor hashEditor = AppPrefs.getPreferences(context).edit();
                hashEditor.putString("hash", loginResult.getHashedPassword());

                // If notifications are not enabled yet - enable the defaults and register
                if (!enable_notifications) {
                    hashEditor.putBoolean("enable_notifications", true);
                    hashEditor.putString("notification_interval", "0");
                    hashEditor.putBoolean("notification_ving_backs", true);
                    hashEditor.putBoolean("notification_ving_backs_friends", true);
                    hashEditor.putBoolean("notification_ving_private", true);
                    hashEditor.putBoolean("notification_friend_requests", true);
                    hashEditor.putBoolean("notification_friend_confirms", true);

                    GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");

                }
                // A single commit writes the hash and the notification defaults together.
                hashEditor.commit();
            }

        }
    }

    /**
     * True for any non-empty saved session, whatever the in-memory loggedIn flag holds. A session
     * left as an empty string by logOut counts as logged out.
     */
    public static boolean isLoggedIn(Context context) {
        String session = AppPrefs.getPreferences(context).getString("session", "");
        if (!session.isEmpty()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns an empty string rather than null when no session is saved.
     */
    public static String getSessionCookie(Context context) {
        return AppPrefs.getPreferences(context).getString("session", "");
    }

    public static String getSessionCookieInitial() {
        return sessionCookie;
    }


    public static VingWall getWall() {
        return wall;
    }

    public static VingPublicWall getPublicWall() {
        return publicwall;
    }

    public static VingWall getUserWall() {
        return userwall;
    }

    public static VingOtherUserWall getOtherUserWall() {
        return otherUserwall;
    }

    public static VingFriendSearch getFriendSearch() {
        return friendSearchList;
    }


    /**
     * From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool executor
     * lets wall refreshes run alongside other tasks. Older versions use execute.
     */
    public static void refreshVingWall(Context context, OnWallRefreshListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncGetVingWall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{context, listener});
        } else {
            new AsyncGetVingWall().execute(context, listener);
        }
    }

    public static void refreshVingPublicWall(Context context, OnPublicWallRefreshListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncGetVingPublicWall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{context, listener});
        } else {
            new AsyncGetVingPublicWall().execute(context, listener);
        }
    }

    public static void refreshVingOtherUserWall(int currentVingUserID, Context context, OnOtherUserWallRefreshListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncGetVingOtherUserWall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{currentVingUserID, context, listener});
        } else {
            new AsyncGetVingOtherUserWall().execute(currentVingUserID, context, listener);
        }
    }

    //We run this in the login activity
    public static void loginUser(Context context, OnLoginListener listener, boolean autoLogin) {
        // Passes null as the password, so AsyncLogin falls back to the hash saved in preferences.
        startLogin(context, listener, autoLogin, null);
    }

    //Logs in with a password held only in memory
    public static void loginUser(Context context, OnLoginListener listener, String password) {
        // autoLogin is false, so the password goes to the user-login call rather than the
        // auto-login one.
        startLogin(context, listener, false, password);
    }

    /**
     * When offline, no request is made and the listener is not called. Instead SignInActivity is
     * opened with loginResponseAttempt 0 and moveToBack true, so pressing back there sends the
     * task away. Unlike the refresh methods, the online path uses plain execute.
     */
    private static void startLogin(Context context, OnLoginListener listener, boolean autoLogin, String password) {
        if (AppUtil.isOnline(context)) {
            new AsyncLogin().execute(context, listener, autoLogin, password);
        } else {
            //No network connectivity, send them to not logged in screen
            Intent i = new Intent(context, SignInActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SignInActivity.loginResponseAttempt = 0;
            SignInActivity.moveToBack = true;
            context.startActivity(i);
        }
    }

    public static Intent getCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 0 asks the camera app for low quality. The duration limit is in seconds, so
        // recordings stop at 30 seconds.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
        return intent;

    }

    /**
     * Builds a fresh list on each call: eleven entries in a fixed order, each pairing a drawable
     * with text from resources. The first entry has empty text.
     */
    public static List<NewUserInfo> getNewUserInfo(Context context) {
        List<NewUserInfo> infoDataIn = new ArrayList<NewUserInfo>();
        // Images
        infoDataIn.add(new NewUserInfo(R.drawable.getting_started, ""));
        infoDataIn.add(new NewUserInfo(R.drawable.filler_image, context.getResources().getString(R.string.info_alvirio)));
        infoDataIn.add(new NewUserInfo(R.drawable.filler_image, context.getResources().getString(R.string.ving_description)));
        infoDataIn.add(new NewUserInfo(R.drawable.record_ving, context.getResources().getString(R.string.record_description)));
        infoDataIn.add(new NewUserInfo(R.drawable.ic_social_group, context.getResources().getString(R.string.vinger_description)));
        infoDataIn.add(new NewUserInfo(R.drawable.ic_social_add_group, context.getResources().getString(R.string.vinger_description_add)));
        infoDataIn.add(new NewUserInfo(R.drawable.filler_image, context.getResources().getString(R.string.ving_wall_description)));
        infoDataIn.add(new NewUserInfo(R.drawable.filler_image, context.getResources().getString(R.string.view_vings)));
        infoDataIn.add(new NewUserInfo(R.drawable.ic_device_access_accounts, context.getResources().getString(R.string.vings_private)));
        infoDataIn.add(new NewUserInfo(R.drawable.ic_navigation_back, context.getResources().getString(R.string.swipe_left)));
        infoDataIn.add(new NewUserInfo(R.drawable.ic_navigation_forward, context.getResources().getString(R.string.swipe_right)));
        return infoDataIn;
    }

    /**
     * CLEAR_TOP removes any screens above an existing home screen in the task instead of stacking
     * another copy on top of them.
     */
    public static Intent getVingHomeIntent(Context context) {
        Intent intent = new Intent(context, VingHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}

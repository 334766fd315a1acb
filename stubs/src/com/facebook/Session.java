/*
 * Stand-in for the Facebook Android SDK 3 (a sign-in service that no registry here serves and that
 * can't be reached). It signs in the Facebook user that the stand-in's data file names and answers
 * the Graph paths the app asks for from that file.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions == null ? Collections.<String>emptyList() : permissions;
            return this;
        }
    }

    private static Session activeSession;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private List<String> permissions = Collections.emptyList();

    /**
     * The context is ignored, unlike the SDK, which reads the application ID from it.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /** Signs in the stand-in's Facebook user; the callbacks hear of it on the main thread. */
    public void openForRead(OpenRequest request) {
        if (request.callback != null) {
            callbacks.add(request.callback);
        }
        permissions = request.permissions;
        // There is no login screen or OPENING state here; callbacks hear only OPENED or
        // CLOSED_LOGIN_FAILED, chosen by the data file.
        final SessionState next = FacebookData.user() != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setState(next);
            }
        });
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return isOpened();
    }

    public void close() {
        if (state != SessionState.CLOSED && state != SessionState.CLOSED_LOGIN_FAILED) {
            setState(SessionState.CLOSED);
        }
    }

    /**
     * Same as close here, while the SDK also wipes the cached token.
     */
    public void closeAndClearTokenInformation() {
        close();
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, null);
        }
    }
}

/*
 * Signs in through SignInActivity against the seeded backend. The helper types an email and a
 * password, checks that the button enables only once both fields are filled, clicks it and idles
 * the looper. The tests then check where the app goes and which session cookie and hash it keeps,
 * or how it shows a refused login.
 */
package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvirio.android.app.AppPrefs;
import com.alvirio.android.app.SignInActivity;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.app.VingHomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

    private SignInActivity typeAndSignIn(String email, String password) {
        SignInActivity activity = launch(SignInActivity.class);
        Button button = (Button) activity.findViewById(R.id.signInButton);
        ((EditText) activity.findViewById(R.id.emailText)).setText(email);
        // With only the email typed, the button stays disabled.
        assertFalse(button.isEnabled());
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        assertTrue(button.isEnabled());
        button.performClick();
        idle();
        return activity;
    }

    @Test
    public void rightPasswordStoresSessionAndGoesHome() {
        SignInActivity activity = typeAndSignIn("alice@example.com", "secret1");
        assertEquals(VingHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(VingApp.getSessionCookie(app()).startsWith("VMSessId="));
        // The stored "hash" preference equals the hash the backend holds for user 1, which its
        // login reply returns.
        assertEquals(backend.user(1).hash, AppPrefs.getPreferences(app()).getString("hash", ""));
    }

    @Test
    public void wrongPasswordShowsInvalidLogin() {
        SignInActivity activity = typeAndSignIn("alice@example.com", "wrong");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invalidLogin).getVisibility());
        assertEquals(activity.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        // A refused login leaves no session behind.
        assertFalse(VingApp.isLoggedIn(app()));
    }
}

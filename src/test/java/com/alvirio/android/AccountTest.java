package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.alvirio.android.app.AppPrefs;
import com.alvirio.android.app.ForgotPasswordActivity;
import com.alvirio.android.app.SignInActivity;
import com.alvirio.android.app.SignUpActivity;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.app.VingHomeActivity;
import com.alvirio.android.app.VingViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    private static void storeCredentials(String hash) {
        AppPrefs.getPreferences(app()).edit().putString("email", "alice@example.com").putString("hash", hash).commit();
    }

    private static String next() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void storedHashSignsInAutomatically() {
        storeCredentials(backend.user(1).hash);
        launch(SignInActivity.class);
        assertEquals(VingHomeActivity.class.getName(), next());
        assertTrue(VingApp.isLoggedIn(app()));
    }

    @Test
    public void staleHashSendsToSignInWithInvalidLogin() throws Exception {
        storeCredentials("stale");
        launch(VingHomeActivity.class);
        assertEquals(1, SignInActivity.loginResponseAttempt);
        SignInActivity signIn = follow(nextStarted());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.invalidLogin).getVisibility());
        assertFalse(VingApp.isLoggedIn(app()));
    }

    @Test
    public void storedEmailWithoutHashSendsToSignIn() {
        storeCredentials("");
        launch(VingHomeActivity.class);
        assertEquals(1, SignInActivity.loginResponseAttempt);
        assertEquals(SignInActivity.class.getName(), next());
    }

    @Test
    public void signInScreenSignsInOnceAndKeepsOneNetworkReceiver() {
        signIn("alice@example.com", "secret1");
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class).setup();
        idle();
        assertEquals(VingHomeActivity.class.getName(), next());
        assertNull(nextStarted());
        screen.pause().resume();
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            receivers += wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION) ? 1 : 0;
        }
        assertEquals(1, receivers);
    }

    @Test
    public void regainedNetworkSignsInAgain() {
        signIn("alice@example.com", "secret1");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SignInActivity signIn = launch(SignInActivity.class);
        assertEquals(View.GONE, signIn.findViewById(R.id.emailText).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(VingHomeActivity.class.getName(), next());
    }

    private void forgot(String email) throws Exception {
        SignInActivity signIn = launch(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.emailText)).setText(email);
        signIn.findViewById(R.id.forgotPasswordLink).performClick();
        ForgotPasswordActivity forgot = follow(nextStarted());
        assertEquals(email, ((EditText) forgot.findViewById(R.id.emailText)).getText().toString());
        forgot.findViewById(R.id.signUpButton).performClick();
        idle();
    }

    @Test
    public void passwordResetForKnownAddressGoesToSignInElseSignUp() throws Exception {
        forgot("alice@example.com");
        assertEquals(app().getString(R.string.forgot_password_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(SignInActivity.class.getName(), next());
        forgot("nobody@example.com");
        assertEquals(SignUpActivity.class.getName(), next());
    }

    @Test
    public void logOutClearsSession() throws Exception {
        signIn("alice@example.com", "secret1");
        VingHomeActivity home = launch(VingHomeActivity.class);
        nextStarted();
        shadowOf(home).clickMenuItem(R.id.logout);
        assertEquals(SignInActivity.class.getName(), next());
        assertFalse(VingApp.isLoggedIn(app()));
        assertEquals("", AppPrefs.getPreferences(app()).getString("hash", ""));
    }

    private static VingHomeActivity openLink(int vingId) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.videoblog.example/watch.php/" + vingId + "/abc"));
        assertEquals(VingHomeActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return launch(VingHomeActivity.class, link);
    }

    @Test
    public void sharedLinkOpensItsVingOrSaysItIsGone() {
        signIn("alice@example.com", "secret1");
        openLink(12);
        assertEquals(VingViewActivity.class.getName(), next());
        openLink(99);
        assertEquals("This Ving is No Longer Available", ShadowToast.getTextOfLatestToast());
    }
}

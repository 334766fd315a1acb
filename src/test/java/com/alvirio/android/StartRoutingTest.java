/*
 * Checks where launching the home screen sends a user who is not signed in. With a network, the
 * user lands on the intro screen offering both sign-in and sign-up. With no active network, the
 * user lands on the sign-in screen showing its no-connection notice.
 */
package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.alvirio.android.app.IntroScreen;
import com.alvirio.android.app.SignInActivity;
import com.alvirio.android.app.VingHomeActivity;

import org.junit.Test;

public class StartRoutingTest extends AppTestBase {

    @Test
    public void signedOutLaunchLandsOnIntroScreen() throws Exception {
        launch(VingHomeActivity.class);
        IntroScreen intro = follow(nextStarted());
        String shown = shownText(intro.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("Sign in") && shown.contains("Sign up"));
    }

    @Test
    public void offlineLaunchShowsSignInWithoutConnection() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(VingHomeActivity.class);
        SignInActivity signIn = follow(nextStarted());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.noDataConnection).getVisibility());
    }
}

/*
 * Runs sign-up from the intro screen: fillIn taps sign up, types a user name, an email and a fixed
 * password, then submits and idles. One test follows a new account to the home screen, whose wall
 * starts with a NewUserInfo item, and then on to the camera screen. The other shows that a taken
 * name is refused and no account is made.
 */
package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.alvirio.android.app.CameraActivity;
import com.alvirio.android.app.GlobalState;
import com.alvirio.android.app.IntroScreen;
import com.alvirio.android.app.NewUserInfo;
import com.alvirio.android.app.SignUpActivity;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.app.VingHomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppTestBase {

    private SignUpActivity fillIn(String username, String email) throws Exception {
        IntroScreen intro = launch(IntroScreen.class);
        intro.findViewById(R.id.signUpButton).performClick();
        SignUpActivity signUp = follow(nextStarted());
        ((EditText) signUp.findViewById(R.id.usernameText)).setText(username);
        ((EditText) signUp.findViewById(R.id.emailText)).setText(email);
        ((EditText) signUp.findViewById(R.id.passwordText)).setText("pw123456");
        signUp.findViewById(R.id.signUpButton).performClick();
        idle();
        return signUp;
    }

    @Test
    public void newUserLandsOnHomeThenCamera() throws Exception {
        fillIn("frank", "frank@example.com");
        assertNotNull(backend.userByName("frank"));
        assertTrue(((GlobalState) app()).getnewUser());
        assertTrue(VingApp.isLoggedIn(app()));
        VingHomeActivity home = follow(nextStarted());
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        // Page 1 of the pager is the wall list; instantiateItem builds it directly so its adapter
        // can be read.
        ListView wall = (ListView) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(wall.getAdapter().getItem(0) instanceof NewUserInfo);
        Intent camera = nextStarted();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // GlobalState's recorder redirect reads 2 when the camera is opened this way.
        assertEquals(2, ((GlobalState) app()).getrecorderRedirect());
        // Registers the camera, profiles and card from RecordPostTest, which the camera screen
        // needs and this class has no @Before for.
        new RecordPostTest().devices();
        follow(camera);
        // The first thing the camera screen shows a new user is a dialog asking whether they know
        // anyone on the service.
        assertEquals("Do you know anyone on AlviRio?",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void takenNameIsRefused() throws Exception {
        // The name belongs to a seeded user (the backend matches names without regard to case),
        // while the email is new.
        SignUpActivity signUp = fillIn("bob", "other@example.com");
        assertEquals(signUp.getString(R.string.username_taken), ShadowToast.getTextOfLatestToast());
        // The button is usable again, so another name can be tried.
        assertTrue(signUp.findViewById(R.id.signUpButton).isEnabled());
        // No account is made under the new email.
        assertEquals(null, backend.userByEmail("other@example.com"));
    }
}

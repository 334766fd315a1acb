/*
 * Tests the profile editor, a save that must sign in again, and the about dialog, each starting
 * from the home screen reached by home(). The profile test feeds a picked picture through a
 * registered content stream, saves, and reads the name and picture back from the backend and the
 * wall. The about test sets the package version, checks that the links cover exactly their words,
 * follows the first link into the web view, and opens the getting-started screen from the dialog's
 * negative button.
 */
package com.alvirio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvirio.android.app.AppPrefs;
import com.alvirio.android.app.GettingStartedActivity;
import com.alvirio.android.app.UserManagementActivity;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.app.VingHomeActivity;
import com.alvirio.android.app.WebViewActivity;
import com.alvirio.android.data.ApiWorker;

import java.io.ByteArrayInputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileAboutTest extends AppTestBase {

    /**
     * Signs alice in, opens home and drops the add-friends screen it starts, so the caller's
     * nextStarted sees only its own launches.
     */
    private static VingHomeActivity home() {
        signIn("alice@example.com", "secret1");
        VingHomeActivity home = launch(VingHomeActivity.class);
        nextStarted();
        return home;
    }

    @Test
    public void profileSavesNameAndPictureAndWallShowsThem() throws Exception {
        shadowOf(home()).clickMenuItem(R.id.profile);
        UserManagementActivity profile = follow(nextStarted());
        EditText name = (EditText) profile.findViewById(R.id.usernameText);
        assertEquals("alice", name.getText().toString());
        assertEquals("alice@example.com", ((EditText) profile.findViewById(R.id.emailText)).getText().toString());

        profile.findViewById(R.id.pictureButton).performClick();
        // The picture button asks for a result, so the picker intent is taken from the results
        // queue.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        // The content resolver will hand these bytes back for the picked URI.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("picture bytes".getBytes()));
        // Delivers the picked URI to the activity as the picker's result.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        name.setText("alicia");
        profile.findViewById(R.id.saveButton).performClick();
        idle();
        // The save must update both the backend user and the cached wall profile.
        assertEquals("alicia", backend.user(1).username);
        assertEquals("alicia", VingApp.getWall().profile.get(0).getUsername());
        String picUrl = ApiWorker.getUserPicUrl(VingApp.getWall().profile.get(0));
        // Fetching the picture URL returns the exact bytes read from the picked URI.
        assertArrayEquals("picture bytes".getBytes(), new URL(picUrl).openStream().readAllBytes());
    }

    @Test
    public void saveWithoutSessionSignsInAndRetries() {
        home();
        UserManagementActivity profile = launch(UserManagementActivity.class);
        // The session expires only after the screen has opened, so it is the save itself that
        // meets the expired cookie.
        AppPrefs.getPreferences(app()).edit().putString("session", "VMSessId=expired").commit();
        ((EditText) profile.findViewById(R.id.passwordText)).setText("newsecret");
        profile.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals("newsecret", backend.user(1).password);
        // signed in again with the new password, so the stored hash stays valid
        assertEquals(backend.user(1).hash, AppPrefs.getPreferences(app()).getString("hash", ""));
    }

    @Test
    public void aboutShowsVersionLinksOnTheirWordsAndGettingStarted() throws Exception {
        // The version must be in place before the dialog is built, since the message text contains
        // it.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.0.3";
        shadowOf(home()).clickMenuItem(R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) shadowOf(about).getView();
        assertTrue(message.getText().toString().contains("Version: 1.0.3\n"));
        Spannable text = (Spannable) message.getText();
        for (String word : new String[] {"Terms of Service", "Contact"}) {
            int start = text.toString().indexOf(word);
            // Takes the clickable spans over each word and checks that the first one covers that
            // word exactly.
            ClickableSpan[] link = text.getSpans(start, start + word.length(), ClickableSpan.class);
            assertEquals(word, text.subSequence(text.getSpanStart(link[0]), text.getSpanEnd(link[0])).toString());
        }
        ClickableSpan[] links = text.getSpans(0, message.length(), ClickableSpan.class);
        // Clicking the first link opens the terms page in the web view.
        links[0].onClick(message);
        WebViewActivity terms = follow(nextStarted());
        assertEquals("http://www.videopings.example/info/servicetermspop.php", shadowOf(
                (android.webkit.WebView) terms.findViewById(R.id.webview_component)).getLastLoadedUrl());

        // The negative button leads to the getting-started screen.
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        GettingStartedActivity started = follow(nextStarted());
        assertEquals(11, ((ListView) started.findViewById(R.id.friendList)).getAdapter().getCount());
    }
}

/*
 * Drives the Facebook friend-finding screen reached from the add-friends screen, against the stub
 * backend and a stub Facebook data source chosen by the facebook.stub.data system property.
 * openFromAddFriends is the shared entry point: it gives the host package a signature, signs alice
 * in, clicks the Facebook button, follows the started activity and idles before handing the screen
 * back. One test checks that a matched friend is listed and can be added. The other writes
 * temporary JSON files for the stub to read and expects the no-results and share views both when
 * no user comes back and when no friend matches an account.
 */
package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alvirio.android.app.FacebookActivity;
import com.alvirio.android.app.FriendManagementAddActivity;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.data.VingUser;
import com.alvirio.stub.BackendStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class FacebookTest extends AppTestBase {

    /**
     * Clears the property after each test, so a later test reads the stub's own data instead of a
     * temp file left behind here.
     */
    @After
    public void realData() {
        System.clearProperty("facebook.stub.data");
    }

    private static FacebookActivity openFromAddFriends() throws Exception {
        // an installed app is signed; the host's package has no signature of its own
        org.robolectric.Shadows.shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0a1b2c3d")};
        signIn("alice@example.com", "secret1");
        FriendManagementAddActivity add = launch(FriendManagementAddActivity.class);
        add.findViewById(R.id.facebookFriendsButton).performClick();
        FacebookActivity facebook = follow(nextStarted());
        idle();
        return facebook;
    }

    @Test
    public void matchedFacebookFriendIsListedAndAdded() throws Exception {
        FacebookActivity facebook = openFromAddFriends();
        // Opening the screen has stored alice's Facebook id on user 1 in the backend.
        assertEquals("fb_alice", backend.user(1).facebookId);
        View row = FriendsTest.row(facebook, R.id.friendsSearchView, "dave");
        assertNotNull(row);
        row.findViewById(R.id.addFriendButton).performClick();
        idle();
        // A friendship row between alice and dave (user 4) must now exist and no longer carry
        // NOT_ACCEPTED.
        assertTrue(!BackendStub.NOT_ACCEPTED.equals(backend.friendship(1, 4).accepted));
        boolean onWall = false;
        for (VingUser friend : VingApp.getWall().friends) {
            onWall |= friend.getUsername().equals("dave");
        }
        assertTrue(onWall);
    }

    private static void assertNoResults(FacebookActivity facebook) {
        assertTrue(FriendsTest.shown(facebook, R.id.searchNoResultsContainer));
        assertTrue(FriendsTest.shown(facebook, R.id.sharingButton));
    }

    @Test
    public void failedLoginOrNoMatchesShowNoResultsAndShare() throws Exception {
        File data = File.createTempFile("facebook", ".json");
        Files.write(data.toPath(), "{}".getBytes());
        // The stub reads the file the property names; "{}" holds no user, which the screen must
        // handle like a failed login.
        System.setProperty("facebook.stub.data", data.getPath());
        assertNoResults(openFromAddFriends());

        // Clears the app's state so the second opening starts fresh, while the property and the
        // rewritten file stay in effect.
        resetApp();
        Files.write(data.toPath(), "{\"user\": {\"id\": \"fb_x\"}, \"friends\": [{\"id\": \"fb_nobody\"}]}".getBytes());
        assertNoResults(openFromAddFriends());
    }
}

/*
 * Covers the friend screens end to end against the stub backend: another user's page and its
 * friendship buttons, the pending list, the friends list, add-friends with its requests,
 * suggestions, search and sharing. The helpers row, userPage and shown do the lookups every test
 * needs: a list row picked by username, a user page opened for a given id, and whether a view is
 * visible. Several tests switch users partway through with signIn and ApiWorker calls, so that one
 * side's request or confirmation is already in the backend before the other side's screen is built
 * or resumed. backend.friendship(a, b) returns null once no row links the two users.
 */
package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvirio.android.app.AppPrefs;
import com.alvirio.android.app.FriendManagementActivity;
import com.alvirio.android.app.FriendManagementAddActivity;
import com.alvirio.android.app.FriendManagementPendingActivity;
import com.alvirio.android.app.FriendManagementSearchActivity;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.app.VingHomeActivity;
import com.alvirio.android.app.VingHomeUserActivity;
import com.alvirio.android.data.Ving;
import com.alvirio.android.data.VingUser;
import com.alvirio.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends AppTestBase {

    /** The row of a list whose user has that name. */
    static View row(Activity activity, int listId, String username) {
        // Asks the adapter for a fresh row with no recycled view, the same view the list would
        // show; returns null when no user in the list has that name.
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((VingUser) list.getAdapter().getItem(i)).getUsername().equals(username)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    static VingHomeUserActivity userPage(int userId) {
        // The static id must be set before launching, because the page that opens shows whichever
        // user it names.
        VingHomeUserActivity.vingCurrentUserID = userId;
        return launch(VingHomeUserActivity.class);
    }

    static boolean shown(Activity activity, int id) {
        // True only for VISIBLE, so INVISIBLE and GONE both count as hidden; a missing id makes
        // findViewById return null and the call throw.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void otherUsersPageFromTheWallListsTheirVingsAndRemovesFriend() throws Exception {
        signIn("alice@example.com", "secret1");
        VingHomeActivity home = launch(VingHomeActivity.class);
        // Drops the add-friends screen that home starts while carol's request waits, so the next
        // nextStarted sees only what the click starts.
        nextStarted();
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        // Position 1 is the wall page, and its first row is bob's photo.
        ListView wall = (ListView) pager.getAdapter().instantiateItem(pager, 1);
        wall.getAdapter().getView(0, null, wall).findViewById(R.id.threadUsername).performClick(); // bob's photo
        VingHomeUserActivity bob = follow(nextStarted());
        assertEquals("bob", ((TextView) bob.findViewById(R.id.vingUsernameTitle)).getText().toString());
        ListView list = (ListView) bob.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // bob's page lists three vings, and the third one has id 12.
        assertEquals(12, ((Ving) list.getAdapter().getItem(2)).getVingID());
        assertTrue(shown(bob, R.id.friendRemove));
        bob.findViewById(R.id.friendRemove).performClick();
        idle();
        // Removing deletes the friendship row outright, and the page then offers add instead of
        // remove.
        assertNull(backend.friendship(1, 2));
        assertTrue(shown(bob, R.id.friendAdd));
    }

    @Test
    public void friendStatusButtonsFollowTheFriendship() {
        signIn("alice@example.com", "secret1");
        launch(VingHomeActivity.class);
        VingHomeUserActivity carol = userPage(3);
        // carol (user 3) has a request waiting for alice, so her page offers accept and reject.
        assertTrue(shown(carol, R.id.friendStatusRequestAccept) && shown(carol, R.id.friendStatusRequestReject));
        carol.findViewById(R.id.friendStatusRequestAccept).performClick();
        idle();
        assertEquals("carol is now one of your Vingers!", ShadowToast.getTextOfLatestToast());
        assertTrue(!BackendStub.NOT_ACCEPTED.equals(backend.friendship(1, 3).accepted));

        VingHomeUserActivity dave = userPage(4);
        assertTrue(shown(dave, R.id.friendAdd) && !shown(dave, R.id.friendRemove));
        dave.findViewById(R.id.friendAdd).performClick();
        idle();
        // alice's request records her, user 1, as requester; a freshly opened page for dave then
        // shows the pending notice.
        assertEquals(1, backend.friendship(1, 4).requester);
        assertTrue(shown(userPage(4), R.id.friendStatusPendingNotice));

        VingHomeUserActivity me = userPage(1);
        // On one's own page none of the friendship controls show.
        assertTrue(!shown(me, R.id.friendAdd) && !shown(me, R.id.friendRemove) && !shown(me, R.id.friendStatusPendingNotice));
    }

    @Test
    public void doneFriendActionIsNotSentAgainAfterSigningInAgain() {
        signIn("alice@example.com", "secret1");
        launch(VingHomeActivity.class);
        VingHomeUserActivity bob = userPage(2);
        bob.findViewById(R.id.friendRemove).performClick();
        idle();
        assertNull(backend.friendship(1, 2));
        // later they are friends again, and alice's session has run out
        signIn("bob@example.com", "secret2");
        new com.alvirio.android.data.ApiWorker(VingApp.getSessionCookie(app())).requestVingFriend(1);
        signIn("alice@example.com", "secret1");
        new com.alvirio.android.data.ApiWorker(VingApp.getSessionCookie(app())).confirmVingFriend(2);
        // Replacing the stored session with an expired cookie forces the refresh to go through a
        // new sign-in.
        AppPrefs.getPreferences(app()).edit().putString("session", "VMSessId=expired").commit();
        shadowOf(bob).clickMenuItem(R.id.menu_refresh);
        idle();
        assertNotNull(backend.friendship(1, 2));
    }

    @Test
    public void pendingScreenShowsEitherTheListOrTheEmptyText() throws Exception {
        signIn("alice@example.com", "secret1");
        // alice's request to dave puts one entry in the pending list before that screen is built.
        new com.alvirio.android.data.ApiWorker(VingApp.getSessionCookie(app())).requestVingFriend(4);
        launch(VingHomeActivity.class);
        // The controller is kept so the same activity instance can be paused and resumed after
        // dave confirms.
        ActivityController<FriendManagementPendingActivity> waiting = Robolectric.buildActivity(
                FriendManagementPendingActivity.class).setup();
        assertTrue(shown(waiting.get(), R.id.friendsListPendingView) && !shown(waiting.get(), R.id.friendsListPendingNone));
        signIn("dave@example.com", "secret4");
        new com.alvirio.android.data.ApiWorker(VingApp.getSessionCookie(app())).confirmVingFriend(1);
        signIn("alice@example.com", "secret1");
        launch(VingHomeActivity.class); // the wall reloads
        // The resume must pick up dave's confirmation: the list hides and the empty text shows.
        waiting.pause().resume();
        assertTrue(!shown(waiting.get(), R.id.friendsListPendingView) && shown(waiting.get(), R.id.friendsListPendingNone));
    }

    @Test
    public void friendsListShowsVingersOrSendsToAddFriends() throws Exception {
        signIn("alice@example.com", "secret1");
        FriendManagementActivity friends = launch(FriendManagementActivity.class);
        assertNotNull(row(friends, R.id.friendList, "bob"));
        // Clears alice's state before erin signs in.
        resetApp();
        signIn("erin@example.com", "secret5");
        FriendManagementActivity none = launch(FriendManagementActivity.class);
        // erin has no friends, so the friends screen starts add-friends and finishes itself.
        assertEquals(FriendManagementAddActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(none.isFinishing());
    }

    @Test
    public void addFriendsAcceptsRejectsAndRequests() throws Exception {
        signIn("erin@example.com", "secret5");
        // erin's request leaves alice two to answer, carol's and erin's.
        new com.alvirio.android.data.ApiWorker(VingApp.getSessionCookie(app())).requestVingFriend(1);
        signIn("alice@example.com", "secret1");
        FriendManagementAddActivity add = launch(FriendManagementAddActivity.class);
        assertTrue(shown(add, R.id.listRequestsContainer));
        // Requests sit in the list with id android.R.id.text1, suggestions in android.R.id.text2.
        row(add, android.R.id.text1, "carol").findViewById(R.id.acceptFriendButton).performClick();
        idle();
        row(add, android.R.id.text1, "erin").findViewById(R.id.rejectFriendButton).performClick();
        idle();
        assertTrue(!BackendStub.NOT_ACCEPTED.equals(backend.friendship(1, 3).accepted));
        // Rejecting deletes the friendship row rather than marking it.
        assertNull(backend.friendship(1, 5));

        row(add, android.R.id.text2, "dave").findViewById(R.id.requestFriendButton).performClick();
        idle();
        TextView pending = (TextView) add.findViewById(R.id.pendingHeaderText);
        // Counts the requests alice is waiting on: one, to dave, so the singular "Vinger" is used.
        assertEquals("Waiting for 1 Vinger to Respond to You", pending.getText().toString());
        pending.performClick();
        FriendManagementPendingActivity waiting = follow(nextStarted());
        assertNotNull(row(waiting, R.id.friendsListPendingView, "dave"));

        add.findViewById(R.id.sharingButton).performClick();
        // The share button starts a chooser; the invite it wraps holds a details?id= link for the
        // app's package.
        Intent invite = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.alvirio.android"));
    }

    @Test
    public void searchFindsUsersToRequestOrShowsNoResults() throws Exception {
        signIn("alice@example.com", "secret1");
        FriendManagementAddActivity add = launch(FriendManagementAddActivity.class);
        EditText text = (EditText) add.findViewById(R.id.searchFriendsText);
        text.setText("er");
        // The search button stays disabled below three characters: "er" is refused and "eri" is
        // allowed.
        assertTrue(!add.findViewById(R.id.searchFriendsButton).isEnabled());
        text.setText("eri");
        add.findViewById(R.id.searchFriendsButton).performClick();
        FriendManagementSearchActivity search = follow(nextStarted());
        row(search, R.id.friendsSearchView, "erin").findViewById(R.id.requestFriendButton).performClick();
        idle();
        // erin is user 5, and the request records alice as requester.
        assertEquals(1, backend.friendship(1, 5).requester);

        ((EditText) search.findViewById(R.id.searchFriendsText)).setText("zzz");
        search.findViewById(R.id.searchFriendsButton).performClick();
        idle();
        // "zzz" matches no user, so the search screen shows its no-results view.
        assertTrue(shown(search, R.id.searchNoResultsContainer));
    }

    @Test
    public void addFriendsHidesSearchAndSuggestionsUnderManyRequests() throws Exception {
        signIn("erin@example.com", "secret5");
        launch(VingHomeActivity.class); // the launcher stores the screen's size that the rules read
        FriendManagementAddActivity add = launch(FriendManagementAddActivity.class);
        assertTrue(shown(add, R.id.listSuggestContainer) && shown(add, R.id.searchContainer));
        assertTrue(!shown(add, R.id.listRequestsContainer) && !shown(add, R.id.pendingHeaderText));

        new com.alvirio.android.data.ApiWorker(VingApp.getSessionCookie(app())).requestVingFriend(1);
        signIn("dave@example.com", "secret4");
        new com.alvirio.android.data.ApiWorker(VingApp.getSessionCookie(app())).requestVingFriend(1);
        // Drops the app's cached state but keeps erin's and dave's requests in the backend.
        resetStaticsKeepingBackend();
        signIn("alice@example.com", "secret1");
        launch(VingHomeActivity.class);
        add = launch(FriendManagementAddActivity.class);
        // Three waiting requests (carol, erin, dave) hide suggestions and search, leaving the
        // sharing view.
        assertEquals(3, ((ListView) add.findViewById(android.R.id.text1)).getAdapter().getCount());
        assertTrue(!shown(add, R.id.listSuggestContainer) && !shown(add, R.id.searchContainer));
        assertTrue(shown(add, R.id.sharingContainer));
    }
}

/*
 * Checks the home screen's three pages and how it behaves after leaving and coming back. titles
 * turns a page's list into one string, so every page's content can be checked in a single
 * comparison. The first test also checks that a waiting friend request opens add-friends only
 * once, even after a refresh reloads changed data. The second test checks that Up from the viewer
 * returns to the page it was opened from.
 */
package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.alvirio.android.app.FriendManagementAddActivity;
import com.alvirio.android.app.VingHomeActivity;
import com.alvirio.android.app.VingViewActivity;
import com.alvirio.android.data.Ving;

import org.junit.Test;

public class HomeWallTest extends AppTestBase {

    /**
     * Joins every row's title with '|', writing "info" for rows that are not a Ving.
     */
    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            sb.append(item instanceof Ving ? ((Ving) item).getTitle() : "info").append('|');
        }
        return sb.toString();
    }

    @Test
    public void wallShowsThreePagesThenPendingRequestsOnce() throws Exception {
        signIn("alice@example.com", "secret1");
        VingHomeActivity home = launch(VingHomeActivity.class);
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Ving Wall", pager.getAdapter().getPageTitle(1));
        String pages = "";
        for (int i = 0; i < 3; i++) {
            pages += titles((ListView) pager.getAdapter().instantiateItem(pager, i)) + "/";
        }
        // Each page ends with '/'; page 1 is the wall, and alice's first blog appears both on page
        // 0 and on the wall.
        assertEquals("Video Blog: Alice's first blog|/Bob's photo|Just for Alice|Bob on holiday|Video Blog: Alice's first blog|/"
                + "Dave's popular ving|/", pages);
        // carol's request waits: the add-friends screen opens, once
        assertEquals(FriendManagementAddActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After the backend title changes, a refresh must reload the wall but must not open
        // add-friends a second time.
        backend.ving(12).title = "Bob back home";
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menu_refresh);
        idle();
        assertNull(nextStarted());
        assertEquals("Bob back home", com.alvirio.android.app.VingApp.getWall().vings.get(2).getTitle());
    }

    @Test
    public void upFromTheViewerReturnsToThePageLeftFrom() throws Exception {
        signIn("bob@example.com", "secret2");
        ViewPager pager = (ViewPager) launch(VingHomeActivity.class).findViewById(R.id.viewpager);
        // The loop runs twice: once after the page was set here, and once on the home screen that
        // the previous Up recreated.
        pager.setCurrentItem(2);
        // swiped to the page, then opened on it again
        for (int trip = 0; trip < 2; trip++) {
            ListView popular = (ListView) pager.getAdapter().instantiateItem(pager, 2);
            popular.getAdapter().getView(0, null, popular).findViewById(R.id.threadThumbnail).performClick();
            VingViewActivity viewer = follow(nextStarted());
            org.robolectric.Shadows.shadowOf(viewer).clickMenuItem(android.R.id.home);
            pager = (ViewPager) ((VingHomeActivity) follow(nextStarted())).findViewById(R.id.viewpager);
            assertEquals(2, pager.getCurrentItem());
        }
    }
}

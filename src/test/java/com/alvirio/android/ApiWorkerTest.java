package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvirio.android.app.OnPublicWallRefreshListener;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.Ving;
import com.alvirio.android.data.VingPublicWall;
import com.alvirio.android.data.VingUserWall;

import org.junit.Test;

/** ApiWorker's calls that no screen starts, and its error paths, against the backend stand-in. */
public class ApiWorkerTest extends AppTestBase {

    @Test
    public void publicAndUserWallsHoldVingsWithReplies() {
        signIn("alice@example.com", "secret1");
        final VingPublicWall[] heard = new VingPublicWall[1];
        VingApp.refreshVingPublicWall(app(), new OnPublicWallRefreshListener() {
            public void onPublicWallRefreshComplete(VingPublicWall wall) {
                heard[0] = wall;
            }
        });
        idle();
        assertEquals(VingApp.getPublicWall(), heard[0]);
        assertEquals(1, heard[0].vingsPublic.size());
        assertEquals(15, heard[0].vingsPublic.get(0).getVingID());

        VingUserWall bob = new ApiWorker(VingApp.getSessionCookie(app())).getVingUserWall(2);
        Ving holiday = bob.vingsUser.get(bob.vingsUser.size() - 1);
        assertEquals("Bob on holiday", holiday.getTitle());
        assertEquals(2, holiday.getChildVings().length);
        assertEquals(14, holiday.getChildVings()[1].getVingID());
    }

    @Test
    public void pictureUrlsPointAtTheBackendsFiles() throws Exception {
        signIn("alice@example.com", "secret1");
        Ving holiday = new ApiWorker(VingApp.getSessionCookie(app())).getVingUserWall(2).vingsUser.get(2);
        assertTrue(ApiWorker.getVingThumbnailUrl(holiday).endsWith(":" + backend.getPort() + "/thumbs/" + backend.ving(12).thumbnail));
        assertNull(ApiWorker.getUserPicUrl(holiday.getUser()));
    }

    @Test
    public void wrongPasswordAndMissingSessionReadAsFailure() {
        assertFalse(new ApiWorker().doUserLogin("alice@example.com", "nope").isSuccess());
        assertFalse(new ApiWorker().doAutoLogin("alice@example.com", "stale-hash").isSuccess());
        ApiWorker noSession = new ApiWorker("VMSessId=unknown");
        assertNull(noSession.getVingWall());
        assertNull(noSession.getVingPublicWall());
        assertFalse(noSession.deleteVing(10));
        assertEquals("loginFailed", noSession.updateAccount("alice", "alice@example.com", "", null));
        assertTrue(backend.ving(10) != null);
    }
}

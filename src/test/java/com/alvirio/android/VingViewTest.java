/*
 * Tests the ving viewer reached by tapping a thumbnail on the signed-in user's wall. It covers
 * playing new replies in turn, the New/All switch, marking vings seen on the backend, pausing,
 * image vings, replying, deleting, subscribing and sharing. Playback is driven by hand through the
 * VideoView shadow: play() seeks and fires the prepared listener, playToEnd() then fires
 * completion, and playing() reads the URI the viewer set. Each open signs in again and launches a
 * fresh home screen, so one test may open several vings.
 */
package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alvirio.android.app.CameraActivity;
import com.alvirio.android.app.MySwitch;
import com.alvirio.android.app.VingHomeActivity;
import com.alvirio.android.app.VingHomeUserActivity;
import com.alvirio.android.app.VingViewActivity;
import com.alvirio.android.data.Ving;

import java.nio.file.Files;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class VingViewTest extends AppTestBase {

    /** Signs in as alice and taps the thumbnail of a ving on her wall. */
    static VingViewActivity openFromWall(int vingId) throws Exception {
        // Launches whatever tapOnWall reports as started.
        return follow(tapOnWall(vingId));
    }

    /** ... and returns what the tap asks to start. */
    static Intent tapOnWall(int vingId) {
        signIn("alice@example.com", "secret1");
        VingHomeActivity home = launch(VingHomeActivity.class);
        nextStarted(); // carol's request
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        // The wall is page 1 of the pager, built directly with instantiateItem.
        ListView wall = (ListView) pager.getAdapter().instantiateItem(pager, 1);
        // Every wall item whose id matches is tapped; if none matches, no tap happens.
        for (int i = 0; i < wall.getAdapter().getCount(); i++) {
            if (((Ving) wall.getAdapter().getItem(i)).getVingID() == vingId) {
                wall.getAdapter().getView(i, null, wall).findViewById(R.id.threadThumbnail).performClick();
            }
        }
        return nextStarted();
    }

    static String playing(VingViewActivity viewer) {
        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.videoSurface));
        // Gives null until the viewer has set a video, as the All-mode test asserts.
        return video.getVideoURIString();
    }

    /** The player prepares and plays a little. */
    static MediaPlayer play(VingViewActivity viewer) {
        VideoView view = (VideoView) viewer.findViewById(R.id.videoSurface);
        // The seek to 500 ms comes before the prepared callback, so the position has already moved
        // when the viewer starts watching it. The stalled-video test leaves the seek out and sees
        // the loading spinner stay.
        view.seekTo(500);
        MediaPlayer mp = new MediaPlayer();
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /** ... and reaches the end. */
    static void playToEnd(VingViewActivity viewer) {
        // Completion receives the player from play(), so the viewer was prepared before the video
        // ends; idle then runs what it schedules for the next ving.
        shadowOf((VideoView) viewer.findViewById(R.id.videoSurface)).getOnCompletionListener().onCompletion(play(viewer));
        idle();
    }

    @Test
    public void playsNewVingsInTurnAndMarksThemSeen() throws Exception {
        VingViewActivity viewer = openFromWall(12);
        // Ving 12 plays from /videos/12.mp4, the path the backend serves its stored video under.
        assertTrue(playing(viewer), playing(viewer).endsWith("/videos/12.mp4"));
        // The strip holds 3 entries, while the remaining count reads 2.
        assertEquals(3, ((android.widget.Gallery) viewer.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals("2 " + viewer.getString(R.string.vings_remaining), ((TextView) viewer.findViewById(R.id.remainVingBacks)).getText());
        MySwitch toggle = (MySwitch) viewer.findViewById(R.id.switch1);
        // With new replies waiting, the switch starts in New mode and can be toggled.
        assertTrue(toggle.isChecked() && toggle.isClickable());
        playToEnd(viewer);
        // alice's own reply is skipped in New mode
        assertTrue(playing(viewer), playing(viewer).endsWith("/videos/14.mp4"));
        // Both played vings count as seen, because the backend adds the viewer whenever a video
        // URL is requested; the skipped ving 13 stays unseen.
        assertTrue(backend.ving(12).viewers.contains(1) && backend.ving(14).viewers.contains(1));
        assertFalse(backend.ving(13).viewers.contains(1));
        // a cell faded for alice's own reply is not faded when it shows the new reply
        android.widget.Gallery strip = (android.widget.Gallery) viewer.findViewById(android.R.id.list);
        // Position 1 builds a faded cell. Handing that same cell back for position 2 must clear
        // the fade, so a recycled view does not keep it.
        View cell = strip.getAdapter().getView(1, null, strip);
        assertNotNull(cell.getAnimation());
        assertNull(strip.getAdapter().getView(2, cell, strip).getAnimation());
        viewer.findViewById(R.id.switch1).performClick();
        // Toggling the switch opens the viewer again.
        assertEquals(VingViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withNothingNewTheSwitchLocksOnAll() throws Exception {
        // Marking 12 and 14 as seen leaves user 1 no new reply, so New mode has nothing to offer.
        backend.ving(12).viewers.add(1);
        backend.ving(14).viewers.add(1);
        VingViewActivity viewer = openFromWall(12);
        MySwitch toggle = (MySwitch) viewer.findViewById(R.id.switch1);
        assertFalse(toggle.isChecked());
        assertFalse(toggle.isClickable());
        // All mode waits for the play button, then plays every ving in turn
        assertNull(playing(viewer));
        viewer.findViewById(R.id.resumeVingButton).performClick();
        idle();
        playToEnd(viewer);
        // After the first ving ends, All mode moves on to 13, the user's own reply that New mode
        // skipped.
        assertTrue(playing(viewer), playing(viewer).endsWith("/videos/13.mp4"));
    }

    @Test
    public void vingWithoutRepliesShowsItsRecipientPromptAndImage() throws Exception {
        VingViewActivity viewer = openFromWall(16);
        // Ving 16 belongs to user 1, whose name is shown as its author.
        assertEquals("alice", ((TextView) viewer.findViewById(R.id.vingBackUsername)).getText().toString());
        viewer.findViewById(R.id.vingBackUsername).performClick();
        // Tapping the name sets the user page to open for the author, user 1.
        assertEquals(1, VingHomeUserActivity.vingCurrentUserID);
        // without replies only the reply strip is hidden
        for (int id : new int[] {R.id.videoSurface, R.id.vingBackUsername, R.id.alviRioFirst}) {
            assertTrue(viewer.findViewById(id).isShown());
        }
        assertFalse(viewer.findViewById(android.R.id.list).isShown());
        play(viewer);
        // Pausing after playback has started brings back the resume button.
        viewer.findViewById(R.id.pauseVingButton).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.resumeVingButton).getVisibility());

        // Opens a second ving in the same test, which signs in and launches home again.
        viewer = openFromWall(17);
        android.webkit.WebView web = (android.webkit.WebView) viewer.findViewById(R.id.vingWebImageHolder);
        assertTrue(web.isShown());
        // Ving 17 is shown as an image: the web view loads markup referring to /videos/17.jpg.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/videos/17.jpg"));
    }

    @Test
    public void stalledVideoKeepsTheScreenWaitingWithoutBlockingIt() throws Exception {
        VingViewActivity viewer = openFromWall(12);
        VideoView video = (VideoView) viewer.findViewById(R.id.videoSurface);
        // Prepared without any seek, the position stays at zero and the loading spinner shows.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.loadingProgress).getVisibility());
        video.seekTo(500);
        // One millisecond of looper time after the seek is enough for the viewer to see the moved
        // position and hide the spinner.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
        assertEquals(View.GONE, viewer.findViewById(R.id.loadingProgress).getVisibility());
    }

    @Test
    public void upBeforeTheRepliesLoadGoesHome() throws Exception {
        Intent open = tapOnWall(12);
        // The executor is swapped only after tapOnWall has loaded the wall. It drops every later
        // task, so the viewer's reply loading never runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the replies never arrive
        // The viewer is built directly from the tap's intent, so the executor override is in place
        // during its setup.
        VingViewActivity viewer = Robolectric.buildActivity(VingViewActivity.class, open).setup().get();
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        // Up still leads to the home screen although the replies never came.
        assertEquals(VingHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void replyIsRecordedAndPosted() throws Exception {
        // Registers the camera and card, which this class does not do itself.
        new RecordPostTest().devices();
        VingViewActivity viewer = openFromWall(12);
        viewer.findViewById(R.id.vingBackButton).performClick();
        CameraActivity camera = follow(nextStarted());
        RecordPostTest.record(camera);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms posting the recorded reply.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the first upload fails, as the recording is not on the card yet; the screen goes on
        assertEquals(viewer.getString(R.string.ving_upload_failed_tryagain), ShadowToast.getTextOfLatestToast());
        Files.write(new File(com.alvirio.android.app.SaveNewVing.path).toPath(), RecordPostTest.VIDEO);
        // Sixty seconds of looper time reach the retry, now that the file exists.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        java.util.List<com.alvirio.stub.BackendStub.Ving> mine = backend.vingsOf(1);
        // The newest ving is a reply to 12, and afterwards the viewer hands over to the home
        // screen.
        assertEquals(12, mine.get(mine.size() - 1).parentId);
        assertEquals(VingHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void ownerDeletesVingWithReplies() throws Exception {
        // Reply 11 is marked seen by user 1 before the owner opens ving 10.
        backend.ving(11).viewers.add(1);
        VingViewActivity viewer = openFromWall(10);
        shadowOf(viewer).clickMenuItem(R.id.delete_ving_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting removes the ving and every reply whose parent it is, so both ids are gone.
        assertNull(backend.ving(10));
        assertNull(backend.ving(11));
    }

    @Test
    public void viewerSubscribesToAnotherUsersBlogAndShares() throws Exception {
        VingViewActivity viewer = openFromWall(12);
        shadowOf(viewer).clickMenuItem(R.id.subscribe_ving);
        idle();
        // Reads the wall again over the API with the same session to see the stored subscribe
        // flag.
        com.alvirio.android.data.VingWall wall = new com.alvirio.android.data.ApiWorker(
                com.alvirio.android.app.VingApp.getSessionCookie(app())).getVingWall();
        // The wall entry at index 2 now carries ving_subscribe 1.
        assertEquals(1, wall.vings.get(2).getVingSubscribe());
        shadowOf(viewer).clickMenuItem(R.id.share_ving);
        Intent chooser = nextStarted();
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link carries the ving id and the first three characters of its thumbnail
        // name. Thumbnail names are random each time the backend loads, so the expected text is
        // read from the backend.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.videoblog.example/watch.php/12/"
                + backend.ving(12).thumbnail.substring(0, 3)));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Video Blog"));
    }
}

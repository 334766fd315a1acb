/*
 * Drives the record-and-post flow from start to finish. Each test signs in, opens the home screen
 * and picks record from its menu. It then gives the camera screen a surface and two capture
 * clicks, fills in the save screen, and checks what reached the backend, the gallery and the home
 * wall. The @Before method registers one back camera, its camcorder profiles and a mounted
 * external card, which the camera screen needs before it starts; other test classes call devices()
 * by hand for the same reason. The tests write VIDEO to SaveNewVing.path themselves, and the retry
 * test relies on writing it only after the first upload.
 */
package com.alvirio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.alvirio.android.app.CameraActivity;
import com.alvirio.android.app.GlobalState;
import com.alvirio.android.app.SaveNewVing;
import com.alvirio.android.app.VingApp;
import com.alvirio.android.app.VingHomeActivity;
import com.alvirio.stub.BackendStub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class RecordPostTest extends AppTestBase {

    /**
     * These bytes are written as the recording. The first test reads them back from the posted
     * video's URL, so they must survive the multipart upload unchanged.
     */
    static final byte[] VIDEO = "recorded video bytes".getBytes();

    /** The devices: one back camera with its profiles, a mounted card. */
    @Before
    public void devices() {
        // Camera 0 is a back camera mounted at 90 degrees. Its id must match the camera id passed
        // to addProfile below.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // LOW and HIGH are both registered with the same settings (MPEG-4, H.264 at 400000 bit/s,
        // 30 fps, 320x240, AAC mono at 64000 bit/s and 16000 Hz), so whichever quality the camera
        // screen asks for exists.
        for (int quality : new int[] {CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(15, quality,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 400000, 30, 320, 240,
                    MediaRecorder.AudioEncoder.AAC, 64000, 16000, 1));
        }
        // External storage reports mounted, as the recording path and the gallery check below
        // assume.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the camera screen's preview and records for two seconds; returns the next screen's intent. */
    static CameraActivity record(CameraActivity camera) {
        // The preview SurfaceView is the first child of the camera_preview frame.
        SurfaceView preview = (SurfaceView) ((FrameLayout) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        // Robolectric's fake surface holder only stores callbacks, so each one is told by hand
        // that the surface exists and has the same 320x240 size as the profiles. Without this,
        // nothing tells the screen a surface is ready.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
            callback.surfaceChanged(preview.getHolder(), 0, 320, 240);
        }
        // The first click starts recording and the second, two seconds of looper time later, stops
        // it. idleFor runs the tasks scheduled within that span.
        camera.findViewById(R.id.button_capture).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        camera.findViewById(R.id.button_capture).performClick();
        idle();
        // Returns the same activity it was given; the screen it opens next is read afterwards with
        // nextStarted().
        return camera;
    }

    @Test
    public void recordedVingIsPostedAndHomeReloads() throws Exception {
        signIn("alice@example.com", "secret1");
        VingHomeActivity home = launch(VingHomeActivity.class);
        nextStarted(); // carol's request
        shadowOf(home).clickMenuItem(R.id.menu_record);
        CameraActivity camera = follow(nextStarted());
        record(camera);
        // The file is written after recording stops and before the save screen posts it, so the
        // upload has content.
        Files.write(new File(SaveNewVing.path).toPath(), VIDEO);
        SaveNewVing save = follow(nextStarted());
        ((EditText) save.findViewById(R.id.vingTitleText)).setText("Beach day 1/2");
        save.findViewById(R.id.saveVingButton).performClick();
        idle();

        // vingsOf walks the backend's insertion-ordered map and new vings are appended, so the
        // last entry is the one just posted.
        List<BackendStub.Ving> mine = backend.vingsOf(1);
        BackendStub.Ving posted = mine.get(mine.size() - 1);
        assertEquals("Beach day 1/2", posted.title);
        // With the vingSave switch left untouched, the post carries vingSave 1; the recipients
        // test checks the switch and gets 0.
        assertEquals(1, posted.vingSave);
        // a blog is kept in the gallery, under its title
        String[] gallery = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").list();
        assertEquals(1, gallery.length);
        // The gallery file takes the title with the slash replaced: "Beach day 1/2" gives a name
        // starting "Ving_Beach day 1_2_".
        assertTrue(gallery[0], gallery[0].startsWith("Ving_Beach day 1_2_"));
        // GlobalState's wall refresh indicator is checked right after the upload, before the home
        // screen is followed.
        assertEquals(2, ((GlobalState) app()).getwallRefreshIndicator());

        // the home screen sees the finished upload and reloads the wall
        follow(nextStarted());
        // The sleep lets real time pass, which idling the looper does not; the reload toast and
        // wall contents are only checked after it.
        Thread.sleep(1500);
        idle();
        assertEquals(app().getString(R.string.wall_refresh), ShadowToast.getTextOfLatestToast());
        // The first of the user's vings on the wall is the new post, so the reload fetched fresh
        // data.
        assertEquals("Beach day 1/2", VingApp.getWall().vingsUser.get(0).getTitle());
        // The test fetches the video URL the API gives for that ving and compares its bytes, which
        // shows the upload stored the exact recording.
        assertArrayEquals(VIDEO, new java.net.URL(new com.alvirio.android.data.ApiWorker(VingApp.getSessionCookie(app()))
                .getVingVideoUrl(VingApp.getWall().vingsUser.get(0))).openStream().readAllBytes());
    }

    @Test
    public void failedUploadIsTriedAgainAMinuteLaterWithoutHoldingTheScreen() throws Exception {
        signIn("alice@example.com", "secret1");
        VingHomeActivity home = launch(VingHomeActivity.class);
        nextStarted();
        shadowOf(home).clickMenuItem(R.id.menu_record);
        record(follow(nextStarted()));
        SaveNewVing save = follow(nextStarted());
        // Counted just before the click, so the final check sees exactly one new ving, the one
        // from the retry.
        int before = backend.vingsOf(1).size();
        save.findViewById(R.id.saveVingButton).performClick(); // the recording is not on the card yet
        idle();
        // The failure is reported by toast, and the test goes on without waiting on the screen.
        assertEquals(app().getString(R.string.ving_upload_failed_tryagain), ShadowToast.getTextOfLatestToast());
        Files.write(new File(SaveNewVing.path).toPath(), VIDEO);
        // Sixty seconds of looper time reach the scheduled retry, which now finds the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(before + 1, backend.vingsOf(1).size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void lightSensorIsReleasedWhenTheCameraCloses() throws Exception {
        // Manufacturer and model are set first, so they are in place when the camera screen is set
        // up.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-N9005");
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // A light sensor is registered so the camera screen has one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        signIn("alice@example.com", "secret1");
        VingHomeActivity home = launch(VingHomeActivity.class);
        nextStarted();
        shadowOf(home).clickMenuItem(R.id.menu_record);
        // buildActivity is used instead of follow so the test holds the controller and can pause
        // the activity.
        org.robolectric.android.controller.ActivityController<CameraActivity> camera = Robolectric.buildActivity(
                CameraActivity.class, nextStarted()).setup();
        // Setup leaves exactly one sensor listener, and pausing must remove it.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        camera.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void messageGoesOnlyToThePickedRecipientsAndTheNextBlogToNobody() throws Exception {
        signIn("alice@example.com", "secret1");
        // The friendship with user 3 is confirmed through the API before the home screen launches.
        // Unlike the other tests, this one takes no intent off with nextStarted() after the
        // launch.
        new com.alvirio.android.data.ApiWorker(VingApp.getSessionCookie(app())).confirmVingFriend(3);
        VingHomeActivity home = launch(VingHomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_record);
        record(follow(nextStarted()));
        Files.write(new File(SaveNewVing.path).toPath(), VIDEO);
        SaveNewVing save = follow(nextStarted());
        ((com.alvirio.android.app.MySwitch) save.findViewById(R.id.vingSave)).setChecked(true);
        android.view.View upload = save.findViewById(R.id.saveVingButton);
        // With the switch checked, uploading stays disabled until at least one recipient is
        // picked.
        assertEquals(false, upload.isEnabled());
        android.widget.ListView vingers = (android.widget.ListView) save.findViewById(R.id.vingerList);
        // Rows are built fresh by getView each time, yet clicks on them change the adapter's
        // shared selection; rows 0 and 1 are picked here.
        for (int i = 0; i < 2; i++) {
            vingers.getAdapter().getView(i, null, vingers).findViewById(R.id.privateCheck).performClick();
        }
        android.widget.TextView picked = (android.widget.TextView) save.findViewById(R.id.selectedVingerList);
        // The picked names are joined by a comma and three spaces.
        assertEquals("bob,   carol", picked.getText().toString());
        // Clicking row 0 again unpicks it, which leaves only the second name and enables upload.
        vingers.getAdapter().getView(0, null, vingers).findViewById(R.id.privateCheck).performClick();
        assertEquals("carol", picked.getText().toString());
        assertEquals(true, upload.isEnabled());
        upload.performClick();
        idle();

        List<BackendStub.Ving> mine = backend.vingsOf(1);
        BackendStub.Ving posted = mine.get(mine.size() - 1);
        // Only user 3, the remaining pick, receives the ving, and the checked switch gives
        // vingSave 0.
        assertEquals(java.util.Collections.singleton(3), posted.recipients);
        assertEquals(0, posted.vingSave);

        // the next ving, a blog with nobody picked, goes to nobody
        nextStarted();
        shadowOf(home).clickMenuItem(R.id.menu_record);
        record(follow(nextStarted()));
        Files.write(new File(SaveNewVing.path).toPath(), VIDEO);
        ((SaveNewVing) follow(nextStarted())).findViewById(R.id.saveVingButton).performClick();
        idle();
        // mine is a list taken before this ving existed, so index mine.size() is the newly
        // appended one: with n earlier vings, it is the entry at index n. Picks from the last post
        // do not carry over, so its recipients are empty.
        assertEquals(java.util.Collections.emptySet(), backend.vingsOf(1).get(mine.size()).recipients);
    }
}

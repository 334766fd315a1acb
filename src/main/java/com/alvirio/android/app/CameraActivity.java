/*
 * Runs a video capture screen: it picks and previews a camera, records a clip of at most 15.5
 * seconds with MediaRecorder, then hands the file to SaveNewVing or, for a reply, uploads it after
 * a confirm dialog and a login. Setup is split. onCreate builds the overlay views and reads wall
 * data, and the CameraPreview surface callbacks open the camera and set preview parameters;
 * startCameraPreview repeats that parameter work when the camera is switched or the torch is
 * toggled. Fields and statics carry shared state: parentVingID and parentVing select reply mode,
 * and getOutputMediaFile writes timeStamp and fileFormat, which doCleanUp reads later. A recording
 * starts in prepareVideoRecorder and is stopped by onClick, onInfo, onOptionsItemSelected or
 * onPause; each of these releases the recorder and relocks the camera. doCleanUp deletes the clip
 * and older files unless fileUpload shows the clip was handed on.
 */
package com.alvirio.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alvirio.android.R;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.Ving;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records a short video with the device camera and hands it on for saving or posting.
 */
public class CameraActivity extends SherlockActivity implements View.OnClickListener, MediaRecorder.OnInfoListener,
        OnLoginListener {

    /**
     * Selects the name pattern in getOutputMediaFile; this class only ever passes
     * MEDIA_TYPE_VIDEO.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final String TAG = "CameraActivity";
    /**
     * Static, and written by getOutputMediaFile each time a file name is built; doCleanUp reads it
     * together with fileFormat to name the copy, so both describe the most recently named file.
     */
    private static String timeStamp;
    /**
     * Set in onCreate and used by the static deleteFilesOld as the base of its one-hour cutoff, so
     * it must be assigned before any cleanup runs.
     */
    private static Date date;
    private static String fileFormat;
    /**
     * A value above zero puts the screen in reply mode: the header shows the parent's user and
     * title, a finished clip goes through openConfirmDialog, and the upload is sent against this
     * id. parentVing must be non-null whenever parentVingID is above zero or saveVingDevice is 1.
     */
    public static int parentVingID;
    public static Ving parentVing;
    private static String vingTitle;
    /**
     * When 1, doCleanUp moves the clip into DCIM/Camera instead of deleting it, but only if the
     * parent ving's owner id matches the first profile on the wall.
     */
    public static int saveVingDevice;
    private Animation animation;
    private File videoFile;
    /**
     * True once the clip has been handed to SaveNewVing or queued for upload; onPause then skips
     * doCleanUp so the file is still there for the code that reads it.
     */
    private boolean fileUpload;
    /**
     * Set once a recording has been stopped by a tap or by onPause; onClick then refuses both
     * another stop and a new start.
     */
    private boolean activityPause;
    private Context context;
    private int displayHeight;
    private int displayWidth;
    private Vibrator myVib;
    private TextView vingBackInformation;
    private TextView sendVingInformation;
    private Camera mCamera;
    private SurfaceView mPreview;
    private SurfaceHolder mHolder;
    private Button cameraIcon;
    private CamcorderProfile profile;
    private CamcorderProfile profileHigh;
    /**
     * cameraId is the hardware index of the open camera and stays -1 until surfaceCreated.
     * cameraIdBack keeps the last back-facing index found. cameraIdFinal is 0 when surfaceCreated
     * opened a front-facing camera and 1 when it fell back to the back one; the switch button
     * flips it. It chooses the recorder profile and is passed on to SaveNewVing and the upload.
     */
    private int cameraId = -1;
    private int cameraIdBack = -1;
    private int cameraIdFinal = -1;
    /**
     * Degrees in the range 0 to 359, computed by startCameraPreview or
     * setCameraDisplayOrientation. It drives the display orientation and the recorder orientation
     * hint, and it is sent with the clip.
     */
    private int rotationAngle = -1;
    private MediaRecorder mMediaRecorder;
    private Button captureButton;
    private Chronometer mChronometer;
    private FrameLayout preview;
    private boolean isRecording = false;
    private boolean showHomeUp = true;
    private Button flashButton;
    private Button addVingers;
    /**
     * flashOn is the current torch state. turnFlashOn asks the next startCameraPreview to toggle
     * the torch. hasFlash is recomputed from the camera parameters each time they are applied.
     */
    private boolean flashOn;
    private boolean hasFlash;
    private boolean turnFlashOn;
    private String path;
    /**
     * Latest light-sensor reading. It is updated only when the noteThree branch registers the
     * listener; otherwise it stays 0, so the "below 10" exposure test passes.
     */
    private float lightValue;
    private TextView mAppName;
    private String deviceName;
    private String deviceModel;
    private boolean noteThree;
    private TextView newUserInformation;
    private TextView noInformation;
    /**
     * The recording size starts from the low-quality profile in surfaceCreated and is replaced by
     * 320x240 when the camera lists that size. The preview pair stays 0 until 960x720 or 640x480
     * is found.
     */
    private int cameraFrameWidth;
    private int cameraFrameHeight;
    private int cameraFrameWidthPreview = 0;
    private int cameraFrameHeightPreview = 0;
    private int cameraPreviewWidth;
    private int cameraPreviewHeight;
    /**
     * Counts failed uploads for AsyncSaveVing; a fresh activity starts at 0.
     */
    private int uploadAttempts;


    /**
     * Initializes the state of the Activity and sets the correct content view. Creates the necessary resources to keep
     * track of outgoing video files.
     *
     * @param savedInstanceState Bundle of information saved by Android in case this Activity is being re-initialized
     *                           after being shutdown because of a device change, such as the screen orientation.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_view);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(showHomeUp);
        ab.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.ad_action_bar_gradient_bak));
        ab.setIcon(R.drawable.ving_home_logo);

        /** get title view. Requires the Android identifier, because it is a system resource */
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (titleId == 0) {
            titleId = R.id.abs__action_bar_title;
        }
        mAppName = (TextView) findViewById(titleId);
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
        mAppName.setTypeface(face);
        myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vingBackInformation = (TextView) findViewById(R.id.vingBackInformation);
        cameraIcon = (Button) findViewById(R.id.cameraIcon);
        captureButton = (Button) findViewById(R.id.button_capture);
        flashButton = (Button) findViewById(R.id.flashButton);
        addVingers = (Button) findViewById(R.id.menu_vingers_add);
        sendVingInformation = (TextView) findViewById(R.id.sendVingInformation);
        noInformation = (TextView) findViewById(R.id.noInformation);
        cameraIcon.setBackgroundResource(R.drawable.ic_device_access_switch_camera_light);
        captureButton.setBackgroundResource(R.drawable.record_ving);
        captureButton.setOnClickListener(this);
        flashButton.setBackgroundResource(R.drawable.ic_device_access_flash_on);
        flashButton.setOnClickListener(this);
        flashButton.setVisibility(View.INVISIBLE);
        addVingers.setVisibility(View.GONE);
        GlobalState gs = (GlobalState) getApplication();

        // Display.getSize exists only on newer platforms, and older ones throw NoSuchMethodError.
        // The catch falls back to the deprecated width and height getters so both paths fill the
        // same two fields.
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
            displayHeight = size.y;
        } catch (java.lang.NoSuchMethodError ignored) {
            Display display = getWindowManager().getDefaultDisplay();
            displayWidth = display.getWidth(); // deprecated
            displayHeight = display.getHeight(); // deprecated
        }

        cameraPreviewWidth = displayWidth;
        // Makes the preview 4:3 portrait: a 1080 px wide display gives a 1440 px tall preview.
        cameraPreviewHeight = (int) (1.3333333333333333 * cameraPreviewWidth);
        Log.d(TAG, "Camera Preview Width = " + cameraPreviewWidth);
        Log.d(TAG, "Camera Preview Height = " + cameraPreviewHeight);

        context = this;

        // Constructing CameraPreview registers it as the holder callback; the camera itself is
        // opened later in surfaceCreated, not here.
        mPreview = new CameraPreview(this);
        preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);

        // The height comes from the platform attribute on API 11 and above and from the library
        // attribute below. It stays 0 if the theme does not resolve the attribute.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                        getResources().getDisplayMetrics());
            }
        } else {
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                        getResources().getDisplayMetrics());
            }
        }
        Log.d(TAG, "Status Bar Height = " + getStatusBarHeight());
        Log.d(TAG, "Action Bar Height = " + actionBarHeight);
        // Whatever is left below the preview goes to the info text. For example, with a 1920 px
        // display, a 1440 px preview, a 144 px action bar and a 72 px status bar, the height is
        // 1920 - 1440 - 144 - 72 = 264 px.
        int cameraInformationHeight = displayHeight - cameraPreviewHeight - actionBarHeight - getStatusBarHeight();

        noInformation.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                cameraInformationHeight));

        // Added to the frame after the SurfaceView, so the red timer is drawn on top of the
        // preview.
        mChronometer = new Chronometer(this);
        mChronometer.setTextColor(Color.RED);
        mChronometer.setShadowLayer(1, 1, 1, Color.BLACK);
        mChronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        preview.addView(mChronometer);

        // Without wall data nothing else is set up: no listeners, animation or device checks, and
        // the activity finishes.
        if (VingApp.getWall() == null) {
            finish();
        } else {
            // Updates the shared recorderRedirect value. No vings but at least one friend gives 1.
            // Any friends give 0. No friends and a previous 4 (set when leaving through Home) give
            // 2. Otherwise the value is left as it was.
            if ((VingApp.getWall().vings.size() == 0) && (VingApp.getWall().friends.size() > 0)) {
                gs.setrecorderRedirect(1);
            } else if (VingApp.getWall().friends.size() > 0) {
                gs.setrecorderRedirect(0);
            } else if (gs.getrecorderRedirect() == 4) {
                gs.setrecorderRedirect(2);
            }

            // The new-user layout appears only for redirect value 2 outside reply mode. It swaps
            // the reply header for the add-friends button and may also open the welcome dialog.
            if ((gs.getrecorderRedirect() == 2) && (parentVingID <= 0)) {
                if (gs.getnewUser()) {
                    openNewUserDialog();
                }
                addVingers.setVisibility(View.VISIBLE);
                vingBackInformation.setVisibility(View.GONE);
                addVingers.setBackgroundResource(R.drawable.ic_social_add_group);
                addVingers.setOnClickListener(this);

                // This overlay covers the preview until the first record tap removes it with
                // removeView.
                newUserInformation = new TextView(this);
                newUserInformation
                        .setText("Let's show your friends and family what's going on with a video blog.\n\nPress record to remove this message and begin.");
                newUserInformation.setBackgroundColor(getResources().getColor(R.color.LightGreen));
                newUserInformation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                newUserInformation.setTextColor(Color.WHITE);
                newUserInformation.setGravity(Gravity.CENTER);
                preview.addView(newUserInformation);
            }

            date = new Date();
            // The blink used on the capture button while recording: alpha goes from 1 to 0 over
            // 500 ms and reverses forever until it is cleared in onClick or cancelled in onInfo.
            animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);

            deviceName = android.os.Build.MANUFACTURER;
            deviceModel = android.os.Build.MODEL;

            // noteThree needs all three matches: the manufacturer string, the model prefix and a
            // display of exactly 1080 by 1920.
            noteThree = false;
            if (deviceName.toLowerCase(Locale.US).contains("samsung")
                    && deviceModel.toLowerCase(Locale.US).startsWith("sm-n900")
                    && ((displayHeight == 1920 && displayWidth == 1080))) {
                noteThree = true;
            }

            // The light sensor is registered only for that device and only when it exists; onPause
            // unregisters it.
            if (noteThree) {
                SensorManager mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                Sensor lightSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                if (lightSensor != null) {
                    mySensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            // The header title is the text after "Blog:" if present, otherwise the text after
            // "Msg:", otherwise the whole title, trimmed. For example, "Blog: Trip" gives "Trip".
            // The username is cut at the first ": #".
            if (parentVingID > 0) {
                String[] separated = parentVing.getTitle().split("Blog:");
                boolean blogTitle = false;
                if (separated.length > 1) {
                    vingTitle = separated[1].trim();
                    blogTitle = true;
                } else
                    vingTitle = separated[0].trim();

                if (!blogTitle) {
                    separated = parentVing.getTitle().split("Msg:");
                    if (separated.length > 1) {
                        vingTitle = separated[1].trim();
                    } else
                        vingTitle = separated[0].trim();
                }

                String vingUsername = parentVing.getUser().getUsername().split(": #")[0].trim();
                String textVingBackInformation = getString(R.string.ving_back) + " to " + vingUsername + " - "
                        + vingTitle;
                vingBackInformation.setText(textVingBackInformation);

            } else {
                String textVingBackInformation = getString(R.string.record_new_ving);
                vingBackInformation.setText(textVingBackInformation);
            }

            // The max-length note stays hidden until a recording starts in onClick.
            sendVingInformation.setText("15 secs max");
            sendVingInformation.setVisibility(View.GONE);

            // Only a mounted, writable card passes; a read-only card counts as not ready.
            boolean cardReady = checkSDCard();
            if (!cardReady) {
                showMessageLong("Please mount SD Card to record a Ving");
                finish();
            }

            // The switch button shows only with more than one camera. Its handler releases the
            // open camera, swaps cameraId between 0 and 1, and reopens it through
            // startCameraPreview.
            if (Camera.getNumberOfCameras() == 1) {
                cameraIcon.setVisibility(View.INVISIBLE);
            } else {
                cameraIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // turnFlashOn is cleared so the reopen leaves the torch setting alone.
                        // Switching to index 1 also resets flashOn and hides the flash button, and
                        // switching back restores the flash-on icon.
                        turnFlashOn = false;
                        mCamera.stopPreview();
                        mCamera.release();
                        if (cameraId == 0) {
                            cameraId = 1;
                            cameraIdFinal = 0;
                            flashOn = false;
                            flashButton.setVisibility(View.INVISIBLE);
                        } else {
                            cameraId = 0;
                            cameraIdFinal = 1;
                            flashButton.setBackgroundResource(R.drawable.ic_device_access_flash_on);
                        }
                        startCameraPreview();
                    }
                });
            }

            // This replaces the listener set earlier in onCreate, so flash taps never reach
            // onClick. Each tap reopens the camera with turnFlashOn set, which makes
            // startCameraPreview flip the torch.
            flashButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    turnFlashOn = true;
                    mCamera.stopPreview();
                    mCamera.release();
                    startCameraPreview();
                }
            });
        }
    }

    /**
     * Keeps only the first value of each light event; accuracy changes are ignored.
     */
    private SensorEventListener lightSensorListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            lightValue = event.values[0];
        }
    };

    /**
     * Reopens cameraId after the caller has stopped and released the previous camera. It reuses
     * mHolder, so the preview surface must already exist. It repeats the parameter logic of
     * surfaceChanged and adds the torch toggle.
     */
    private void startCameraPreview() {
        mCamera = Camera.open(cameraId);
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();

        Camera.getCameraInfo(cameraId, info);
        // Turns the screen rotation constant into degrees: ROTATION_90 becomes 90, and so on.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // A front camera with sensor orientation 270 at rotation 0 gives (270 + 0) % 360 = 270,
        // then (360 - 270) % 360 = 90. A back camera with orientation 90 at rotation 0 gives (90 -
        // 0 + 360) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotationAngle = (info.orientation + degrees) % 360;
            rotationAngle = (360 - rotationAngle) % 360; // compensate the mirror
        } else { // back-facing
            rotationAngle = (info.orientation - degrees + 360) % 360;
        }
        // A computed 0 is still shown at 90 degrees; rotationAngle itself stays 0 for the recorder
        // hint.
        if (rotationAngle == 0) {
            mCamera.setDisplayOrientation(90);
        } else {
            mCamera.setDisplayOrientation(rotationAngle);
        }
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> previewSize = params.getSupportedPreviewSizes();
        // The loop order does not matter: 960x720 wins over 640x480 because the 640 branch is
        // skipped once the width is 960. 320x240 is taken whenever it is listed.
        for (Camera.Size i : previewSize) {
            Log.d(TAG, "i.height: " + i.height + " i.width" + i.width);
            if ((i.height == 240) && (i.width == 320)) {
                cameraFrameWidth = 320;
                cameraFrameHeight = 240;
            }
            if ((i.height == 720) && (i.width == 960)) {
                cameraFrameWidthPreview = 960;
                cameraFrameHeightPreview = 720;
            } else if ((i.height == 480) && (i.width == 640) && (cameraFrameWidthPreview != 960)) {
                cameraFrameWidthPreview = 640;
                cameraFrameHeightPreview = 480;
            }

        }

        // A device-specific branch for one manufacturer string on a 1080x1920 display, or for a
        // matching model string. The other devices take the else branch.
        if ((deviceName.toLowerCase(Locale.US).contains("samsung") && displayHeight == 1920 && displayWidth == 1080)
                || (deviceModel.toLowerCase(Locale.US).contains("nexus 7"))) {
            // The frame-rate and exposure tuning applies only while cameraIdFinal is 0.
            if (cameraIdFinal == 0) {
                int frameRateLow = 0;
                int frameRateHigh = 0;
                List<int[]> supportedPreviewFps = params.getSupportedPreviewFpsRange();
                // Each pass overwrites both values, so the last range in the supported list is the
                // one used.
                for (int[] frameRate : supportedPreviewFps) {
                    frameRateLow = frameRate[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                    frameRateHigh = frameRate[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                }
                // With a max compensation of 4 and a step of 0.5, the product cast to int gives an
                // index of 2.
                if (lightValue < 10) {
                    if (noteThree) {
                        params.setExposureCompensation((int) (params.getMaxExposureCompensation() * params
                                .getExposureCompensationStep()));
                    }
                }
                // Ranges are in thousandths of a frame per second. If the last range is [7500,
                // 30000] on a display at least 1080 wide, 15000 >= 7500, so the preview is fixed
                // at 15000 to 15000; otherwise the full range is used.
                if ((frameRateHigh / 2 >= frameRateLow) && (displayWidth >= 1080))
                    params.setPreviewFpsRange(frameRateHigh / 2, frameRateHigh / 2);
                else
                    params.setPreviewFpsRange(frameRateLow, frameRateHigh);

                if (deviceModel.toLowerCase(Locale.US).contains("nexus 7")) {
                    params.setRecordingHint(true);
                }
            }
            // Only noteThree or the matched model get the larger preview size; other devices in
            // this branch keep their default preview size.
            if (noteThree || (deviceModel.toLowerCase(Locale.US).contains("nexus 7")))
                params.setPreviewSize(cameraFrameWidthPreview, cameraFrameHeightPreview);
        } else {
            // The preview uses the recording size, and the recording hint exists only from API 14.
            params.setPreviewSize(cameraFrameWidth, cameraFrameHeight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                params.setRecordingHint(true);
            }
        }

        // The flash is treated as absent when the camera reports no flash mode or lists only
        // "off".
        hasFlash = true;
        if (params.getFlashMode() == null) {
            hasFlash = false;
        }
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if ((supportedFlashModes == null) || supportedFlashModes.isEmpty()
                || (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
            hasFlash = false;
        }
        if (hasFlash) {
            flashButton.setVisibility(View.VISIBLE);
        } else {
            flashButton.setVisibility(View.INVISIBLE);
        }

        // Runs only after a flash tap: it flips between torch and off and swaps the button icon to
        // match.
        if (turnFlashOn) {
            if (!flashOn) {
                flashButton.setBackgroundResource(R.drawable.ic_device_access_flash_off);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                flashOn = true;
            } else {
                flashButton.setBackgroundResource(R.drawable.ic_device_access_flash_on);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashOn = false;
            }
        }
        // Parameters must be applied before startPreview for the size and frame rate to take
        // effect.
        mCamera.setParameters(params);
        mCamera.startPreview();
    }

    /**
     * Reads the platform's status_bar_height dimension; returns 0 when the resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemHandled = false;
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Leaving while recording waits until the recording is one second old, sleeping
                // only the remainder, then stops it and cleans up. The partial clip is deleted
                // unless doCleanUp moves it.
                if (isRecording) {
                    long elapsedMillis = SystemClock.elapsedRealtime() - mChronometer.getBase();
                    if (elapsedMillis < 1000) {
                        try {
                            Thread.sleep(1000 - elapsedMillis);
                        } catch (InterruptedException e) {
                        }
                    }
                    mChronometer.stop();
                    mMediaRecorder.stop();
                    releaseMediaRecorder();
                    mCamera.lock();
                    isRecording = false;
                    doCleanUp();
                }
                GlobalState gs = (GlobalState) getApplication();
                // Value 4 lets the next onCreate switch to 2 when the user has no friends.
                gs.setrecorderRedirect(4);
                Intent i = new Intent(this, VingHomeActivity.class);
                // CLEAR_TOP returns to an existing home activity instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                menuItemHandled = true;
                break;
            default:
        }
        // Any item other than Home is passed to the superclass.
        return menuItemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds videoFile from path; if path is null, String.valueOf yields the name "null". Then
     * it either moves or deletes the clip and prunes the storage folder.
     */
    private void doCleanUp() {
        videoFile = new File(String.valueOf(path));
        // The move into DCIM/Camera needs saveVingDevice set to 1 and the parent ving's owner to
        // match the first wall profile; this dereferences parentVing and the wall.
        if ((saveVingDevice == 1) && (parentVing.getVingUserID() == VingApp.getWall().profile.get(0).getVingUserID())) {

            File mediaStorageDirSave = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/DCIM/Camera");
            if (!mediaStorageDirSave.exists()) {
                if (!mediaStorageDirSave.mkdirs()) {
                    Log.d("MyCameraApp", "failed to create directory");
                }
            }
            File mediaStorageDirSaveB = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/DCIM/Camera/Ving_" + vingTitle + "_vb" + timeStamp + "." + fileFormat);

            // Uses the static title, timeStamp and fileFormat of the latest clip. After a
            // successful move, the delete below finds no file at the old path.
            videoFile.renameTo(mediaStorageDirSaveB);
        }
        videoFile.delete();

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/com.alvirio.android");

        // Prunes the app folder of files older than an hour, and the folder itself if it ends up
        // empty.
        deleteFilesOld(mediaStorageDir);
    }

    /**
     * Deletes each entry whose last-modified time is more than 3600000 ms before date, then tries
     * to delete the directory. It returns true only when listing gave null or the directory itself
     * was removed; a folder that still holds newer files returns false.
     */
    public static boolean deleteFilesOld(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true; // not a directory, or its contents could not be listed
            }
            for (int i = 0; i < files.length; i++) {
                Log.d(TAG, "File Timestampe:" + files[i].lastModified());
                // With date taken at 12:00, a file last changed at 10:59 is deleted and one from
                // 11:30 is kept.
                if (files[i].lastModified() < date.getTime() - 3600000) {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * MediaRecorder needs its calls in this order: camera, sources, format, encoders and size,
     * output file, prepare, start. Moving a step can make a later call throw
     * IllegalStateException.
     */
    private boolean prepareVideoRecorder() {
        boolean result = true;
        mMediaRecorder = new MediaRecorder();
        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set output format and encoding
        if (deviceModel.toLowerCase(Locale.US).contains("nexus 7") && (displayWidth == 1200)
                && (cameraIdFinal == 0)) {
            mMediaRecorder.setProfile(CamcorderProfile.get(cameraIdFinal, CamcorderProfile.QUALITY_QVGA));
            mMediaRecorder.setVideoEncodingBitRate(400000);

            // Step 4
            // The name is built once, so path is the file the recorder writes.
            path = getOutputMediaFile(MEDIA_TYPE_VIDEO, CamcorderProfile.get(cameraIdFinal, CamcorderProfile.QUALITY_QVGA).fileFormat)
                    .toString();
            mMediaRecorder.setOutputFile(path);
        } else {

            // Every other case is set up by hand: container and video codec from the high profile,
            // frame size from the low profile or 320x240, and fixed bit rates of 400000 or 600000
            // for video plus AAC audio.
            mMediaRecorder.setOutputFormat(profileHigh.fileFormat);
            mMediaRecorder.setVideoSize(cameraFrameWidth, cameraFrameHeight);
            if (cameraIdFinal == 0) {
                mMediaRecorder.setVideoEncodingBitRate(400000);
            } else {
                mMediaRecorder.setVideoEncodingBitRate(600000);
            }
            mMediaRecorder.setAudioEncodingBitRate(64512);
            mMediaRecorder.setAudioSamplingRate(16000);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoEncoder(profileHigh.videoCodec);

            // Step 4
            path = getOutputMediaFile(MEDIA_TYPE_VIDEO, profileHigh.fileFormat).toString();
            mMediaRecorder.setOutputFile(path);
        }

        // These log the low-quality profile read in surfaceCreated, not the settings used above.
        Log.d(TAG, "FrameWidth:" + profile.videoFrameWidth);
        Log.d(TAG, "FrameHeight:" + profile.videoFrameHeight);
        Log.d(TAG, "FrameRate:" + profile.videoFrameRate);
        Log.d(TAG, "FileFormat:" + profile.fileFormat);
        Log.d(TAG, "videoBitRate:" + profile.videoBitRate);
        Log.d(TAG, "audioBitRate:" + profile.audioBitRate);
        Log.d(TAG, "videoCodec:" + profile.videoCodec);

        // max duration
        mMediaRecorder.setMaxDuration(15500);
        // setMaxDuration caps the clip at 15500 ms. When it is reached, the recorder calls onInfo,
        // which ends the recording the same way as a stop tap.
        mMediaRecorder.setOnInfoListener(this); // Attach Recording End Listener

        // Step 5
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        Log.d(TAG, "rotationAngle:" + rotationAngle);
        Log.d(TAG, "Device Name Prepare Video Recorder = " + deviceName);
        // The orientation hint is skipped for the first excluded manufacturer entirely and for the
        // second one below API 14; all other devices get a hint.
        if (!(deviceName.toLowerCase(Locale.US).contains("htc"))
                && (!(deviceName.toLowerCase(Locale.US).contains("samsung")) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH))) {
            // When cameraIdFinal is 0 and the angle is above zero, the hint is mirrored: an angle
            // of 90 becomes 360 - 90 = 270.
            if ((rotationAngle > 0) && (cameraIdFinal == 0)) {
                mMediaRecorder.setOrientationHint(360 - rotationAngle);
            } else {
                mMediaRecorder.setOrientationHint(rotationAngle);
            }
        }

        // Step 6: Prepare configured MediaRecorder
        try {
            // If prepare fails, the recorder is released and the camera relocked, and the method
            // returns false without starting or touching isRecording.
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }

        mMediaRecorder.start();

        // The chronometer base is reset at the start, so the elapsed time used by onClick and the
        // one-second waits is measured from this moment.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        captureButton.startAnimation(animation);
        isRecording = true;
        return result;
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile(int type, int outputFileFormat) {
        // Creates the app folder under external storage if needed and returns null if it cannot be
        // made. A name is built but no file is created.
        File mediaFile = null;
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/com.alvirio.android");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Also stored statically, so doCleanUp names its copy with the same extension as the
        // recording.
        fileFormat = getFileFormat(outputFileFormat);
        // Video names follow VING_yyyyMMdd_HHmmss plus the extension, so two names built in the
        // same second are the same file. Any type other than image or video returns null.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VING_" + timeStamp + "."
                    + fileFormat);
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Maps the external storage state to ready or not ready, logging the state.
     */
    private static boolean checkSDCard() {
        boolean cardReady;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Log.d(TAG, "SD card mounted and writable.");
            cardReady = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Log.d(TAG, "sdcard mounted readonly");
            cardReady = false;
        } else {
            Log.d(TAG, "sdcard state: " + state);
            cardReady = false;
        }
        return cardReady;
    }

    /**
     * Maps a MediaRecorder output format constant to a file extension; any unlisted format becomes
     * "mp4".
     */
    private static String getFileFormat(int fileFormat) {
        String outputFileFormat;
        switch (fileFormat) {
            case MediaRecorder.OutputFormat.THREE_GPP:
                outputFileFormat = "3gp";
                break;
            case MediaRecorder.OutputFormat.MPEG_4:
                outputFileFormat = "mp4";
                break;
            case MediaRecorder.OutputFormat.AMR_NB:
                outputFileFormat = "amr";
                break;
            default:
                outputFileFormat = "mp4";
        }
        return outputFileFormat;
    }

    /**
     * Can be called more than once, because the field is nulled and later calls do nothing. It
     * locks the camera again for preview use.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset(); // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock(); // lock camera for later use
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity finishes here, so the light sensor is released for good.
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(lightSensorListener);
        // A recording still running when the screen pauses is stopped after at least one second,
        // and activityPause is set so no new recording can start.
        if (isRecording) {
            long elapsedMillis = SystemClock.elapsedRealtime() - mChronometer.getBase();
            if (elapsedMillis < 1000) {
                try {
                    Thread.sleep(1000 - elapsedMillis);
                } catch (InterruptedException e) {
                }
            }
            mChronometer.stop();
            mMediaRecorder.stop();
            releaseMediaRecorder();
            mCamera.lock();
            activityPause = true;
            isRecording = false;
        }
        // Skipped once the clip has been handed on, so SaveNewVing or the upload still finds the
        // file.
        if (!fileUpload) {
            doCleanUp();
        }
        // The activity finishes on every pause, so returning to the camera creates a new instance.
        finish();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Only the max-duration event is handled; every other info code is ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // Disabling the button stops a late tap from calling stop on the released recorder.
            captureButton.setEnabled(false);
            mChronometer.stop();
            mr.stop();
            releaseMediaRecorder();
            mCamera.lock();
            animation.cancel();
            isRecording = false;
            Intent intent = new Intent(this, SaveNewVing.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The clip details go to SaveNewVing through its static fields, which must be set
            // before startActivity.
            SaveNewVing.path = String.valueOf(path);
            SaveNewVing.rotationAngle = rotationAngle;
            SaveNewVing.cameraIdFinal = cameraIdFinal;
            videoFile = new File(String.valueOf(path));

            // A reply asks for confirmation instead of opening SaveNewVing; a new ving goes
            // straight there with fileUpload set.
            if (parentVingID > 0) {
                openConfirmDialog();
            } else {
                fileUpload = true;
                startActivity(intent);
            }
        }
    }

    private void showMessageLong(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Owns the preview surface. Its callbacks open the camera when the surface appears, apply
     * parameters and start the preview when it changes, and release the camera when it goes away.
     */
    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        Activity activity;

        public CameraPreview(Activity activity) {
            super(activity);
            // Stores the holder in the outer mHolder so startCameraPreview can reattach later
            // reopened cameras to it.
            mHolder = getHolder();
            mHolder.addCallback(this);
            // deprecated setting, but required on Android versions prior to 3.0
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Same angle math as startCameraPreview, for the camera passed in; it also updates
         * rotationAngle, which the recorder reads.
         */
        public void setCameraDisplayOrientation(Camera camera) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            Log.d(TAG, "rotation = " + rotation);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotationAngle = (info.orientation + degrees) % 360;
                rotationAngle = (360 - rotationAngle) % 360; // compensate the mirror
            } else { // back-facing
                rotationAngle = (info.orientation - degrees + 360) % 360;
            }
            Log.d(TAG, "Result = " + rotationAngle);
            if (rotationAngle == 0) {
                camera.setDisplayOrientation(90);
            } else {
                camera.setDisplayOrientation(rotationAngle);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Prefers a front-facing camera and falls back to the back one. The button is hidden
            // when there are fewer than two cameras.
            Camera.CameraInfo info = new Camera.CameraInfo();
            if (Camera.getNumberOfCameras() < 2) {
                cameraIcon.setVisibility(View.INVISIBLE);
            }
            // Each front camera found is opened in turn, so the last front-facing index ends up in
            // cameraId.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    cameraId = i;
                    cameraIdFinal = 0;
                    flashButton.setVisibility(View.INVISIBLE);
                }
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraIdBack = i;
                }
            }
            // Runs only when no front camera exists; with no camera at all, mCamera stays null.
            if ((cameraId == -1) && (cameraIdBack > -1)) {
                mCamera = Camera.open(cameraIdBack);
                cameraId = cameraIdBack;
                cameraIdFinal = 1;
            }

            // Both profiles come from the chosen index; the low one sets the starting recording
            // size and the high one supplies the container and codec.
            profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            profileHigh = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);

            cameraFrameWidth = profile.videoFrameWidth;
            cameraFrameHeight = profile.videoFrameHeight;

            Log.d(TAG, "cameraFrameWidthSurfaceCreated = " + cameraFrameWidth);
            Log.d(TAG, "cameraFrameHeightSurfaceCreated = " + cameraFrameHeight);

            // If attaching fails, the camera is released and mCamera set to null.
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                mCamera.release();
                mCamera = null;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releases the camera so other apps can open it once the surface is gone.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Applies the same size, frame rate, exposure and flash checks as startCameraPreview,
            // but without the torch toggle, then sets the orientation and starts the preview.
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Size> previewSize = params.getSupportedPreviewSizes();

            for (Camera.Size i : previewSize) {
                Log.d(TAG, "i.height: " + i.height + " i.width" + i.width);
                if ((i.height == 240) && (i.width == 320)) {
                    cameraFrameWidth = 320;
                    cameraFrameHeight = 240;
                }
                if ((i.height == 720) && (i.width == 960)) {
                    cameraFrameWidthPreview = 960;
                    cameraFrameHeightPreview = 720;
                } else if ((i.height == 480) && (i.width == 640) && (cameraFrameWidthPreview != 960)) {
                    cameraFrameWidthPreview = 640;
                    cameraFrameHeightPreview = 480;
                }
            }

            if ((deviceName.toLowerCase(Locale.US).contains("samsung") && displayHeight == 1920 && displayWidth == 1080)
                    || (deviceModel.toLowerCase(Locale.US).contains("nexus 7"))) {
                if (cameraIdFinal == 0) {
                    int frameRateLow = 0;
                    int frameRateHigh = 0;
                    List<int[]> supportedPreviewFps = params.getSupportedPreviewFpsRange();
                    for (int[] frameRate : supportedPreviewFps) {
                        frameRateLow = frameRate[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                        frameRateHigh = frameRate[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                    }
                    if (lightValue < 10) {
                        if (noteThree) {
                            params.setExposureCompensation((int) (params.getMaxExposureCompensation() * params
                                    .getExposureCompensationStep()));
                        }
                    }
                    if ((frameRateHigh / 2 >= frameRateLow) && (displayWidth >= 1080))
                        params.setPreviewFpsRange(frameRateHigh / 2, frameRateHigh / 2);
                    else
                        params.setPreviewFpsRange(frameRateLow, frameRateHigh);

                    if (deviceModel.toLowerCase(Locale.US).contains("nexus 7")) {
                        params.setRecordingHint(true);
                    }
                }
                if (noteThree || (deviceModel.toLowerCase(Locale.US).contains("nexus 7")))
                    params.setPreviewSize(cameraFrameWidthPreview, cameraFrameHeightPreview);
            } else {
                params.setPreviewSize(cameraFrameWidth, cameraFrameHeight);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    params.setRecordingHint(true);
                }
            }

            hasFlash = true;
            if (params.getFlashMode() == null) {
                hasFlash = false;
            }
            List<String> supportedFlashModes = params.getSupportedFlashModes();
            if ((supportedFlashModes == null) || supportedFlashModes.isEmpty()
                    || (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
                hasFlash = false;
            }
            if (hasFlash) {
                flashButton.setVisibility(View.VISIBLE);
            } else {
                flashButton.setVisibility(View.INVISIBLE);
            }

            // Parameters first, then orientation, then startPreview, so the preview starts with
            // the final settings.
            mCamera.setParameters(params);
            setCameraDisplayOrientation(mCamera);
            mCamera.startPreview();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_capture:
                // Before any recording, the base is the time the chronometer was created.
                long elapsedMillis = SystemClock.elapsedRealtime() - mChronometer.getBase();

                // Stop taps within the first second are ignored. A stop vibrates, releases the
                // recorder and hands the clip on the same way onInfo does, and also sets
                // activityPause.
                if (isRecording && !activityPause && (elapsedMillis > 1000)) {
                    myVib.vibrate(50);
                    captureButton.setEnabled(false);
                    mChronometer.stop();
                    v.clearAnimation();
                    mMediaRecorder.stop();
                    releaseMediaRecorder();
                    mCamera.lock();
                    isRecording = false;
                    activityPause = true;
                    Intent intent = new Intent(this, SaveNewVing.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SaveNewVing.path = String.valueOf(path);
                    SaveNewVing.rotationAngle = rotationAngle;
                    SaveNewVing.cameraIdFinal = cameraIdFinal;
                    videoFile = new File(String.valueOf(path));
                    if (parentVingID > 0) {
                        openConfirmDialog();
                    } else {
                        fileUpload = true;
                        startActivity(intent);
                    }
                } else if (!isRecording && !activityPause) {
                    // The start branch removes the new-user overlay, hides the switch, flash and
                    // add buttons, and begins recording; prepareVideoRecorder sets isRecording.
                    preview.removeView(newUserInformation);
                    myVib.vibrate(50);
                    sendVingInformation.setVisibility(View.VISIBLE);
                    cameraIcon.setVisibility(View.GONE);
                    flashButton.setVisibility(View.GONE);
                    addVingers.setVisibility(View.GONE);
                    vingBackInformation.setVisibility(View.VISIBLE);
                    prepareVideoRecorder();
                }
                break;
            // Opens friend management through the add button shown in the new-user layout.
            case R.id.menu_vingers_add:
                Intent intentAdd = new Intent(this, FriendManagementAddActivity.class);
                intentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentAdd);
                break;
        }
    }

    /**
     * Uploads videoFile as a reply to parentVingID; title, recipients, visibility, type and save
     * flag are sent empty or zero.
     */
    private class AsyncSaveVing extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs off the main thread and sends the clip as a reply to parentVingID with the current
         * rotation and camera.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
            String privateValueString = "";
            int vingType = 0;
            String replyTitle = "";
            int publicValue = 0;
            int vingSave = 0;
            return api.uploadVing(replyTitle, publicValue, privateValueString, parentVingID,
                    vingType, vingSave, rotationAngle, cameraIdFinal, videoFile);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. Success marks the wall for refresh with 2, cleans up and
            // finishes; a second failure sets the indicator to 0 and does the same.
            if (result) {
                GlobalState gs = (GlobalState) getApplication();
                gs.setwallRefreshIndicator(2);
                doCleanUp();
                showMessage(getString(R.string.ving_upload_complete));
                fileUpload = false;
                finish();
            } else {
                // uploadAttempts allows a single retry, started 60000 ms (one minute) later
                // without holding up the main thread.
                if (uploadAttempts == 0) {
                    uploadAttempts++;
                    showMessage(getString(R.string.ving_upload_failed_tryagain));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            saveVing();
                        }
                    }, 60000);
                } else {
                    GlobalState gs = (GlobalState) getApplication();
                    gs.setwallRefreshIndicator(0);
                    doCleanUp();
                    showMessage(getString(R.string.ving_upload_failed));
                    fileUpload = false;
                    finish();
                }
            }
        }
    }

    @Override
    public void onLoginListenerComplete(LoginResponse loginResponse) {
        // This is the callback for sendToLogIn. A null response sends the user to sign-in;
        // otherwise the upload starts.
        if (loginResponse == null) {
            sendToLogInInvalid();
        } else {
            saveVing();
        }
    }

    /**
     * Asks VingApp to log in with this activity as listener; the result arrives in
     * onLoginListenerComplete.
     */
    protected void sendToLogIn() {
        VingApp.loginUser(context, this, true);
    }

    /**
     * Sets the sign-in screen's static fields before starting it.
     */
    protected void sendToLogInInvalid() {
        Intent i = new Intent(this, SignInActivity.class);
        SignInActivity.moveToBack = false;
        SignInActivity.loginResponseAttempt = 1;
        startActivity(i);
    }

    /**
     * Shown only for replies. YES starts the login and upload chain; NO discards the clip.
     */
    protected void openConfirmDialog() {

        String combinedMessage = "Do you want to post your Ving?";

        new AlertDialog.Builder(this).setTitle("Post Ving").setMessage(combinedMessage)
                .setIcon(R.drawable.ving_launcher_icon)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                    // fileUpload is set before the home screen opens so the pause that follows
                    // does not delete the clip; the wall indicator 1 and page 1 are set for the
                    // home screen.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        fileUpload = true;
                        showMessageLong(getString(R.string.upload_process));
                        GlobalState gs = (GlobalState) getApplication();
                        gs.setwallRefreshIndicator(1);
                        gs.setcurrentPage(1);
                        startActivity(VingApp.getVingHomeIntent(context));
                        sendToLogIn();
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {

            // Cleans up and finishes, so the clip is deleted or, in the saveVingDevice case,
            // moved.
            public void onClick(DialogInterface dialog, int whichButton) {
                doCleanUp();
                showMessage(getString(R.string.ving_not_posted));
                fileUpload = false;
                finish();
            }
        }).show();
    }

    /**
     * YES opens friend management; NO clears the new-user flag so the dialog is not shown again.
     */
    protected void openNewUserDialog() {

        String combinedMessage = "Do you know anyone on AlviRio?";

        new AlertDialog.Builder(this).setTitle("Welcome").setMessage(combinedMessage)
                .setIcon(R.drawable.ving_launcher_icon)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        openFriendManagement();
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                GlobalState gs = (GlobalState) getApplication();
                gs.setnewUser(false);
            }
        }).show();
    }

    /**
     * From API 11, executeOnExecutor uses the thread pool so this task runs alongside other
     * AsyncTasks; older versions call execute.
     */
    private void saveVing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncSaveVing().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AsyncSaveVing().execute();
        }
    }

    /**
     * Same intent as the add button in onClick, used by the welcome dialog.
     */
    public void openFriendManagement() {
        Intent intentAdd = new Intent(this, FriendManagementAddActivity.class);
        intentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentAdd);
    }

}

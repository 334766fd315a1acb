/*
 * A screen that takes a recorded video from the static path, lets the user title it, choose blog
 * or message with a switch and pick friends, then uploads it. onCreate checks the wall and path,
 * wires the views and builds the friend list. The switch listener and selectedVingers keep the
 * recipient list, recipient strings and save button state in sync through shared static fields. A
 * save click starts a login; its callback runs saveVing, which uploads on a background AsyncTask.
 * The result triggers doCleanUp and one delayed retry.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alvirio.android.R;
import com.alvirio.android.adapters.FriendListSearchAdapter;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnLoginListener so the login started from onClick reports back to
 * onLoginListenerComplete, which is the only place the upload begins.
 */
public class SaveNewVing extends SherlockActivity implements View.OnClickListener,
		OnLoginListener {
	private LinearLayout saveVingContainer;
	/**
	 * Static so the static selectedVingers can reach it; it holds the view of whichever instance
	 * last ran onCreate.
	 */
	private static ImageButton saveVingButton;
	private EditText vingTitleText;
	private static TextView vingVisibility;
	private TextView vingSaveType;
	private File videoFile;
	private static MySwitch vingSave;
	/**
	 * Counts failed uploads; 0 means the one retry is still available.
	 */
	private int uploadAttempts;
	private ProgressBar loadingProgress;
	private int publicValue;
	/**
	 * Friends picked as recipients, rebuilt from checkSelected by selectedVingers.
	 */
	public static List<VingUser> privateValue = new ArrayList<VingUser>();
	private static int totalSelectedVingers;
	/**
	 * Passed to uploadVing as is; this class never changes it.
	 */
	public static int parentVingID = 0;
	private static final String TAG = "SaveNewVing";
	/**
	 * Recording to upload; if it is blank, onCreate closes the screen.
	 */
	public static String path;
	public static int rotationAngle;
	public static int cameraIdFinal;
	private int vingTypeValue = 0;
	/**
	 * 1 for blog (switch off), 0 for message (switch on); 1 also makes doCleanUp keep a copy in
	 * the camera folder.
	 */
	private int vingSaveValue = 1;
	private static TextView selectedVingerList;
	/**
	 * One flag per friend, in the same index order as friends; sized in onCreate.
	 */
	public static boolean[] checkSelected;
	private static List<VingUser> friends;
	/**
	 * Comma-joined user IDs of the picks, e.g. "5,9"; empty when nobody is picked.
	 */
	private static String privateValueString;
	private static String privateValueNameString;
	private ListView vingerList;
	private FriendListSearchAdapter adapter;
	private static Context context;
	private static File mediaStorageDir = new File(
			(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.alvirio.android"));
	/**
	 * Time the screen opened; deleteFilesOld measures its one-hour cutoff from this, not from the
	 * moment it runs.
	 */
	private static Date date;
	private float screenDensity;
	private int screenSize;
	private TextView vingTitleTextLong;
	private TextView radioSingle;
	private TextView mAppName;
	private boolean showHomeUp = true;
	/**
	 * True from the save click until the upload succeeds or finally fails; while true, onDestroy
	 * leaves the recording alone for the background task.
	 */
	private boolean fileUpload;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.save_new_ving);

		context = this;

		// Show the Up button in the action bar.
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(showHomeUp);

		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setIcon(R.drawable.ving_home_logo);

		// A result of 0 means the platform has no such id, so the library's own title view is used
		// instead.
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitle == 0)
			actionBarTitle = R.id.abs__action_bar_title;
		mAppName = (TextView) findViewById(actionBarTitle);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
		mAppName.setTypeface(face);
		
		// Make sure if we lose the wall information we don't save/post a obj
		if (VingApp.getWall() == null) {
			finish();
		} else {
			friends = VingApp.getWall().friends;

			saveVingButton = (ImageButton) findViewById(R.id.saveVingButton);
			vingTitleText = (EditText) findViewById(R.id.vingTitleText);
			loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
			saveVingContainer = (LinearLayout) findViewById(R.id.saveVingContainer);
			vingSave = (MySwitch) findViewById(R.id.vingSave);
			vingSaveType = (TextView) findViewById(R.id.vingSaveType);
			vingVisibility = (TextView) findViewById(R.id.vingVisibility);
			radioSingle = (TextView) findViewById(R.id.radioSingle);
			vingTitleTextLong = (TextView) findViewById(R.id.vingTitleTextLong);
			selectedVingerList = (TextView) findViewById(R.id.selectedVingerList);
			vingerList = (ListView) findViewById(R.id.vingerList);

			saveVingButton.setOnClickListener(this);
			saveVingButton.setImageResource(R.drawable.ic_av_upload);
			saveVingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
			
			// Listen to events on the Edit text view
			vingTitleText.addTextChangedListener(vingTitleTextWatcher);

			vingTitleText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

			addListenerOnChkSave();

			date = new Date();

			vingSave.setTextOff("Blog");
			vingSave.setTextOn("Message");
			// Unchecked means blog mode, matching the default vingSaveValue of 1.
			vingSave.setChecked(false);

			vingSaveType.setText(getString(R.string.ving_save_blog));
			vingVisibility.setText(getString(R.string.ving_visibility_blog));
			radioSingle.setText("Select Vingers to Notify");

			// Complete alternative text to clear defaults for two vinger
			// scenerios
			if (friends.size() == 0) {
				vingVisibility
						.setText("Next, you will be able to tell your friends about your blog.  After they join, you will also be able to send them video messages.");
				// With no friends the switch is disabled, so the screen stays in blog mode.
				vingSave.setEnabled(false);
			}

			// Make sure we have a video
			if (StringUtils.isBlank(path)) {
				Log.e(TAG, "No EXTRA_VIDEO_PATH set in activity intent");

				GlobalState gs = (GlobalState) getApplication();

				if (gs.getwallRefreshIndicator() == 1) {
					// The app data folder is emptied and removed only when the indicator is 1, the
					// value onClick sets when an upload starts.
					deleteFiles(mediaStorageDir);
				}

				// videoFile is still null here, so onDestroy will skip doCleanUp.
				finish();
			}

			// Video path exists
			else {
				loadingProgress.setVisibility(View.GONE);

				videoFile = new File(path);

				if (friends.size() == 0) {
					radioSingle.setVisibility(View.GONE);
				}

				// A new screen starts with nobody picked, whatever the last ving went to.
				privateValue = new ArrayList<VingUser>();
				privateValueString = "";
				privateValueNameString = "";

				if (friends.size() > 0) {
					// Every friend starts unpicked; the array is rebuilt on each visit.
					checkSelected = new boolean[friends.size()];

					for (int i = 0; i < checkSelected.length; i++) {
						checkSelected[i] = false;
					}

					GlobalState gs = (GlobalState) getApplication();
					screenSize = gs.getscreenSize();
					screenDensity = gs.getscreenDensity();

					adapter = new FriendListSearchAdapter(this, VingApp.getWall().friends, screenDensity, screenSize,
							vingerList);
					vingerList.setAdapter(adapter);
				}
			}
		}
	}

	// Shows the title length warning once the title reaches 36 characters
	private final TextWatcher vingTitleTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (vingTitleText.getText().length() == 36) {
				vingTitleTextLong.setVisibility(View.VISIBLE);
			} else {
				vingTitleTextLong.setVisibility(View.GONE);
			}
		}

		public void afterTextChanged(Editable arg0) {
			if (vingTitleText.getText().length() == 36) {
				vingTitleTextLong.setVisibility(View.VISIBLE);
			} else {
				vingTitleTextLong.setVisibility(View.GONE);
			}
		}
	};

	public void addListenerOnChkSave() {
		// Off: blog mode, value 1, button always enabled. On: message mode, value 0, and the
		// button is disabled while friends exist but none is picked.
		vingSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					vingSaveValue = 1;
					vingSaveType.setText(getString(R.string.ving_save_blog));
					vingVisibility.setText(getString(R.string.ving_visibility_blog));
					radioSingle.setText("Select Vingers to Notify");
					radioSingle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					saveVingButton.setEnabled(true);
				} else {
					vingSaveValue = 0;
					vingSaveType.setText(getString(R.string.ving_save_message));
					vingVisibility.setText(getString(R.string.ving_visibility_message));
					radioSingle.setText("Only These Vingers Can View");

					// E.g. 3 friends and 0 picks gives a disabled button and the prompt text; with
					// 2 picks the button keeps its state.
					if ((friends.size() > 0) && (privateValue.size() == 0)) {
						saveVingButton.setEnabled(false);
						vingVisibility.setText(getString(R.string.ving_visibility_message_b));
					}
				}
			}
		});
	}

	/**
	 * Rebuilds all recipient state from checkSelected on every call. j counts picks so only the
	 * first has no separator: friends with IDs 5, 7, 9 and flags true, false, true give "5,9",
	 * names joined by ",   ", and a total of 2.
	 */
	public static void selectedVingers() {
		int j = 0;
		totalSelectedVingers = 0;

		privateValue = new ArrayList<VingUser>();
		privateValueString = "";
		privateValueNameString = "";

		for (int i = 0; i < friends.size(); i++) {
			if (checkSelected[i]) {
				privateValue.add(friends.get(i));

				if (j == 0) {
					privateValueString = String.valueOf(friends.get(i).getVingUserID());
					privateValueNameString = String.valueOf(friends.get(i).getUsername());
				} else if (j > 0) {
					privateValueString = privateValueString + "," + String.valueOf(friends.get(i).getVingUserID());
					privateValueNameString = privateValueNameString + ",   "
							+ String.valueOf(friends.get(i).getUsername());
				}

				j++;
				totalSelectedVingers = j;
			}
		}
		selectedVingerList.setText(privateValueNameString);

		Log.d(TAG, "totalSelectedVingers:" + totalSelectedVingers);

		if (totalSelectedVingers > 0) {
			Log.d(TAG, "selectedVingers:" + privateValue.size());
			selectedVingerList.setVisibility(View.VISIBLE);
			saveVingButton.setEnabled(true);

			if (vingSave.isChecked()) {
				vingVisibility.setText("Only selected Vingers can view");
			}
		} else if (friends.size() > 0 && (vingSave.isChecked())) {
			saveVingButton.setEnabled(false);
			vingVisibility.setText("Select Vingers to post this Message");
		}
	}

	/**
	 * Deletes the direct children only, then the folder itself; the final delete returns false if
	 * any child could not be removed. If listFiles gives null, it returns true without deleting
	 * anything; if the path is missing, the result is false.
	 */
	public static boolean deleteFiles(File path) {

		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}

		return (path.delete());

	}

	/**
	 * Keeps files modified within one hour before date. 60 * 60 * 1000 = 3,600,000 ms, so with
	 * date at 10,000,000 ms, files last modified before 6,400,000 are deleted. The folder delete
	 * then succeeds only if nothing is left.
	 */
	public static boolean deleteFilesOld(File path) {

		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {

				if (files[i].lastModified() < date.getTime() - ((60 * 60) * 1000))

				{
					files[i].delete();
				}
			}
		}

		return (path.delete());

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Covers leaving without saving: videoFile is set only when a path existed, and fileUpload
		// is false until a save click.
		super.onDestroy();

		// Make sure we clean up if asynctask isn't executing
		if (!fileUpload && videoFile != null) {
			doCleanUp();
			finish();
		}

	}

	/**
	 * The upload does not start here. sendToLogIn leads to onLoginListenerComplete, then saveVing.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.saveVingButton) {

			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(vingTitleText.getWindowToken(), 0);

			// Set before the home screen opens, so a destroy that follows will not delete the file
			// the upload needs.
			fileUpload = true;

			saveVingButton.setEnabled(false);
			loadingProgress.setVisibility(View.VISIBLE);
			saveVingContainer.setVisibility(View.GONE);

			showMessageLong(getString(R.string.upload_process));

			GlobalState gs = (GlobalState) getApplication();
			// Indicator is 1 while the upload is pending; onPostExecute later sets 2 on success or
			// 0 on final failure.
			gs.setwallRefreshIndicator(1);
			gs.setcurrentPage(0);

			startActivity(VingApp.getVingHomeIntent(context));

			sendToLogIn();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent(this, VingHomeActivity.class);
			// Returns to an existing home screen and drops the activities above it, this one
			// included.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	private void showMessageLong(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	private void showMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	// Cleanup code
	private void doCleanUp() {
		Log.d(TAG, "File Timestampe:" + videoFile.lastModified());

		// Save the Video file to the gallery
		if (vingSaveValue == 1) {
			File mediaStorageDirSave = new File(
					(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera"));

			if (!mediaStorageDirSave.exists()) {
				if (!mediaStorageDirSave.mkdirs()) {
					Log.d("MyCameraApp", "failed to create directory");
				}
			}

			String videoPath = String.valueOf(videoFile);

			// An empty title becomes "My Blog", which also goes into the gallery file name.
			if (vingTitleText.length() == 0) {
				vingTitleText.setText("My Blog");
			}

			// Separators in the title become '_' so it cannot add path levels. E.g. title
			// "Beach/Day", modified time 1700 and path ending "clip.mp4" give
			// "Ving_Beach_Day_1700.mp4".
			File mediaStorageDirSaveB = new File((Environment.getExternalStorageDirectory().getPath()
					+ "/DCIM/Camera/Ving_" + vingTitleText.getText().toString().replace(File.separatorChar, '_') + "_" + videoFile.lastModified()
					+ videoPath.substring(videoPath.lastIndexOf('.'))));

			videoFile.renameTo(mediaStorageDirSaveB);
		}

		// Clean up old objects
		videoFile.delete();

		File mediaStorageDir = new File(
				(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.alvirio.android"));

		deleteFilesOld(mediaStorageDir);

	}

	private void saveVing() {
		// Reset to 0 before every attempt, the retry included.
		publicValue = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, plain execute() queues tasks one at a time, so the thread pool
			// lets this upload run beside other tasks.
			new AsyncSaveVing().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new AsyncSaveVing().execute();
		}
	}

	private class AsyncSaveVing extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... args) {
			ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));

			GlobalState gs = (GlobalState) getApplication();

			// Only a value of 2 is moved on to 3; other values are left unchanged.
			if (gs.getrecorderRedirect() == 2) {
				gs.setrecorderRedirect(3);
			}

			return (api.uploadVing(vingTitleText.getText().toString(), publicValue, privateValueString, parentVingID,
					vingTypeValue, vingSaveValue, rotationAngle, cameraIdFinal, videoFile));
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				fileUpload = false;
				showMessage(getString(R.string.ving_upload_complete));

				GlobalState gs = (GlobalState) getApplication();
				gs.setwallRefreshIndicator(2);

				doCleanUp();

				finish();
			} else {
				// Only one retry. The first failure resubmits 30 * 1000 * 2 = 60,000 ms later,
				// without holding up the main thread; a second failure cleans up and closes.
				if (uploadAttempts == 0) {
					uploadAttempts++;
					showMessage(getString(R.string.ving_upload_failed_tryagain));

					new Handler().postDelayed(new Runnable() {
						public void run() {
							saveVing();
						}
					}, 30 * 1000 * 2);
				} else {
					fileUpload = false;
					showMessage(getString(R.string.ving_upload_failed));

					GlobalState gs = (GlobalState) getApplication();
					gs.setwallRefreshIndicator(0);

					doCleanUp();

					finish();
				}
			}
		}
	}

	/**
	 * Passes this activity as the listener that receives the login result.
	 */
	protected void sendToLogIn() {
		// Log user in as required
		VingApp.loginUser(context, this, true);
	}

	protected void sendToLogInInvalid() {
		Intent i = new Intent(this, SignInActivity.class);
		// The static flags are set before startActivity so the sign-in screen reads them when it
		// opens.
		SignInActivity.moveToBack = false;
		SignInActivity.loginResponseAttempt = 1;
		startActivity(i);
	}

	@Override
	public void onLoginListenerComplete(LoginResponse loginResponse) {
		// A null response means the login failed: the sign-in screen opens and no upload starts.
		// Otherwise the first upload attempt begins.
		if (loginResponse == null) {
			sendToLogInInvalid();
		} else {
			saveVing();
		}
	}
}

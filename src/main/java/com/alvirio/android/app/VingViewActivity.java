/*
 * Plays a parent ving and its replies as one playlist, showing videos in a VideoView and image
 * vings as an HTML page in a WebView. onCreate reads the parent, start id and raw play mode from
 * GlobalState and fetches reply information in the background. AsyncGetVingBackInformation then
 * normalizes the mode, builds the playlist, fills the reply list and either waits for the resume
 * button or calls loadVing. loadVing fetches the media URL and hands it to playUrl; onPrepared,
 * onPageFinished and onCompletion advance through playNext using the nextIndex that updatePlayer
 * computed. The fields playIndex, nextIndex, videoLoading, vingType, sameUser and
 * parentVingPlaying are shared between these steps and also drive the options menu. Null server
 * results go to sendToLogIn, and onLoginListenerComplete retries whichever step was pending.
 */
package com.alvirio.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.alvirio.android.R;
import com.alvirio.android.adapters.VingBackListAdapter;
import com.alvirio.android.adapters.VingPrivateListAdapter;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.Ving;
import com.alvirio.android.data.VingPrivateUser;
import com.alvirio.android.data.VingUser;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This activity is itself the listener for video preparation and completion, for every click in
 * the screen (including list adapter callbacks), and for login completion, so each of those paths
 * re-enters the methods below.
 */
public class VingViewActivity extends SherlockActivity implements
		MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnCompletionListener,
		MySwitch.OnChangeAttemptListener, OnLoginListener {
	final static private String TAG = "VingViewActivity";
	public Ving parentVing;
	/**
	 * Holds the raw value from GlobalState (1, 2 or 3 on entry) until the reply information
	 * arrives; after that it only holds PLAY_MODE_ALL or PLAY_MODE_NEW.
	 */
	public Integer playMode;
	/**
	 * The ving to start at; if it is not in the playlist, playback starts at index 0.
	 */
	public int playVingID;
	/**
	 * Passed as the start id by playAll and playNew; it is not assigned anywhere in this class.
	 */
	private int firstNewVingID;
	private VideoView videoView;
	private Context context;
	private List<Ving> vingBacks;
	private BetterGallery vingListView;
	private TextView dateLabel;
	private TextView remainVingBacks;
	private Handler mHandler;

	private Ving[] playlist;
	private int playIndex;
	/**
	 * -1 means no entry has been flagged as playing yet; updatePlayer clears the flag on this
	 * index before flagging the new one.
	 */
	private int playIndexOld = -1;
	private int previousIndex; // previous ving index
	/**
	 * -1 means there is no next entry; playNext and playlistHasNext only read this value and never
	 * compute it, so updatePlayer must run first.
	 */
	private int nextIndex; // next ving index
	/**
	 * Mode values compared against playMode; ALL is 0 and NEW is 1.
	 */
	public int PLAY_MODE_ALL = 0;
	public int PLAY_MODE_NEW = 1;
	private TextView parentVingLabel;
	private TextView alviRioFirst;
	private MySwitch toggleSwitch;
	private WebView vingWebImageHolder;
	private ImageView vingImageHolder;
	private Button pauseVingButton;
	private Button resumeVingButton;
	private ProgressBar loadingProgress;
	/**
	 * True from loadVing until playback position passes 0 (video) or the page finishes (image); it
	 * blocks thumbnail taps and decides whether the menu key pauses.
	 */
	private boolean videoLoading;
	private TextView vingBackUsername;
	private TextView parentUsernameLabel;
	private TextView parentDateLabel;
	private ImageView parentVingProfileImage;
	private ImageView vingBackProfileImage;
	private ImageView vingBackButton;
	/**
	 * Set when a thumbnail is tapped while vingType is 1; the next 6-second auto-advance timer
	 * then clears it instead of calling playNext, so the tapped image stays on screen.
	 */
	private boolean gifmanualPlay;
	private float screenDensity;
	private int screenHeight;
	private int screenSize;
	private int screenWidth;
	/**
	 * True when the playing ving was posted by the current user; set in updatePlayer and read by
	 * the menu, the menu key and sharing.
	 */
	private boolean sameUser;
	/**
	 * True from onCreate until reply information arrives; onResume and onLoginListenerComplete use
	 * it to tell a pending page load from a pending ving load.
	 */
	private boolean pageLoading;
	private LinearLayout mainViewB;
	/**
	 * The raw play mode before normalization; initRepliesList sets it to 3 when it skips to a new
	 * ving, which makes playback start without waiting.
	 */
	private int playModeOriginal;
	private ImageView globalImage;
	private ImageView privateImage;
	private ImageView arrowImage;
	/**
	 * True while the first load is held back for the resume button; pressing resume then loads the
	 * ving instead of toggling playback.
	 */
	private boolean vingPlayWait;
	private List<VingUser> vingPrivateUserList;
	private ListView vingPrivateList;
	/**
	 * Length of the full playlist, shown as the count in the switch's "All" text.
	 */
	private int totalVingBacks;
	private int vingCurrentUserID;
	/**
	 * 0 plays through the VideoView, any other value through the WebView; taken from the playing
	 * ving in updatePlayer and read later by playUrl.
	 */
	private int vingType;
	private boolean showHomeUp = true;
	/**
	 * Cleared in onStop so an auto-advance timer or completion that fires afterwards does not
	 * start another load.
	 */
	private boolean vingPlay = true;
	private boolean parentVingPlaying = true;
	private TextView mAppName;

	/**
	 * Last result of AsyncGetVingUrl; null before the first result and after a failed one, which
	 * onResume uses to decide what to do.
	 */
	String urlPlaying;

	/**
	 * Wires views and listeners, hides every overlay until updatePlayer decides what to show, then
	 * reads its arguments from GlobalState; all of the remaining setup sits in the else branch, so
	 * a missing parent finishes the activity without starting any request.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ving_view);
		context = this;

		videoView = (VideoView) findViewById(R.id.videoSurface);
		vingBackUsername = (TextView) findViewById(R.id.vingBackUsername);
		parentUsernameLabel = (TextView) findViewById(R.id.parentUsernameLabel);
		vingBackButton = (ImageView) findViewById(R.id.vingBackButton);
		vingImageHolder = (ImageView) findViewById(R.id.vingImageHolder);
		vingWebImageHolder = (WebView) findViewById(R.id.vingWebImageHolder);
		parentDateLabel = (TextView) findViewById(R.id.parentDateLabel);
		dateLabel = (TextView) findViewById(R.id.dateLabel);
		remainVingBacks = (TextView) findViewById(R.id.remainVingBacks);
		parentVingLabel = (TextView) findViewById(R.id.parentVingLabel);
		alviRioFirst = (TextView) findViewById(R.id.alviRioFirst);
		pauseVingButton = (Button) findViewById(R.id.pauseVingButton);
		resumeVingButton = (Button) findViewById(R.id.resumeVingButton);
		loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
		parentVingProfileImage = (ImageView) findViewById(R.id.parentVingProfileImage);
		vingBackProfileImage = (ImageView) findViewById(R.id.vingBackProfileImage);
		vingListView = (BetterGallery) findViewById(android.R.id.list);
		mainViewB = (LinearLayout) findViewById(R.id.mainViewB);
		toggleSwitch = (MySwitch) findViewById(R.id.switch1);

		globalImage = (ImageView) findViewById(R.id.globalImage);
		privateImage = (ImageView) findViewById(R.id.privateImage);
		arrowImage = (ImageView) findViewById(R.id.arrowImage);
		vingPrivateList = (ListView) findViewById(R.id.vingPrivateList);

		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);

		vingBackButton.setOnClickListener(this);
		parentVingLabel.setOnClickListener(this);
		parentUsernameLabel.setOnClickListener(this);

		pauseVingButton.setOnClickListener(this);

		resumeVingButton.setOnClickListener(this);
		vingBackUsername.setOnClickListener(this);

		toggleSwitch.setOnClickListener(this);

		// Any touch-down on the video is consumed; it pauses and shows the resume button only if
		// the video is playing, and other actions are passed on.
		videoView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (videoView.isPlaying()) {
						videoView.pause();
						resumeVingButton.setVisibility(View.VISIBLE);
					}

					handled = true; // Touch handled so other views don't
									// process the event.
				}
				return handled;

			}
		});

		pauseVingButton.setBackgroundResource(R.drawable.ic_av_pause);
		resumeVingButton.setBackgroundResource(R.drawable.ic_av_play);

		pauseVingButton.setVisibility(View.GONE);
		resumeVingButton.setVisibility(View.GONE);
		remainVingBacks.setVisibility(View.GONE);
		alviRioFirst.setVisibility(View.GONE);
		vingWebImageHolder.setVisibility(View.GONE);
		dateLabel.setVisibility(View.GONE);
		parentUsernameLabel.setVisibility(View.GONE);
		parentVingProfileImage.setVisibility(View.GONE);
		vingBackUsername.setVisibility(View.GONE);
		vingBackProfileImage.setVisibility(View.GONE);
		mainViewB.setVisibility(View.GONE);
		toggleSwitch.setVisibility(View.GONE);
		

		// The white background covers the surface until onPrepared sees a position above 0 and
		// makes it transparent.
		videoView.setBackgroundColor(Color.WHITE); // Hide video until playback
													// starts


		// Get arguments from global object
		GlobalState gs = ((GlobalState) getApplication());

		parentVing = gs.getParentVing();
		playVingID = gs.getplayVingID();
		playMode = gs.getplayMode();

		if (parentVing == null) {
			// Did not receive expected arguments
			finish();
		} else {
			parentVingLabel.setText(parentVing.getTitle());
			// An expire date equal to the text "null" hides the label; any other value is shown in
			// red.
			if (parentVing.getExpireDate().equals("null")) {
				parentDateLabel.setVisibility(View.GONE);
			} else {
				parentDateLabel.setText(parentVing.getExpireDate());
				parentDateLabel.setTextColor(Color.RED);
			}
			pageLoading = true;
			// From Honeycomb on, AsyncTask.execute runs tasks one after another on a single
			// thread, so executeOnExecutor with the thread pool lets this request run alongside
			// other tasks; the same split is used for every task in this class.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new AsyncGetVingBackInformation().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, parentVing);
			} else {
				new AsyncGetVingBackInformation().execute(parentVing);
			}

			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(showHomeUp);
			ab.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.ad_action_bar_gradient_bak));
			ab.setIcon(R.drawable.ving_home_logo);
			// Looks up the platform's action bar title view; an id of 0 means the platform has
			// none, so the ActionBarSherlock title view receives the custom font instead.
			int titleId = Resources.getSystem().getIdentifier(
					"action_bar_title", "id", "android");
			if (titleId == 0) {
				// fall back to the ActionBarSherlock title view
				titleId = R.id.abs__action_bar_title;
			}

			mAppName = ((TextView) this.findViewById(titleId));
			Typeface face = Typeface.createFromAsset(getAssets(),
					"fonts/segoeprint.ttf");
			mAppName.setTypeface(face);

			screenSize = gs.getscreenSize();
			screenDensity = gs.getscreenDensity();
			screenHeight = gs.getdisplayHeight();
			screenWidth = gs.getdisplayWidth();

			// The first wall profile entry is taken as the current user; its id separates the
			// user's own vings from other people's throughout the class.
			VingUser user = VingApp.getWall().profile.get(0);
			vingCurrentUserID = user.getVingUserID();

			// Move events are consumed so the image page cannot be scrolled; taps and other events
			// still reach the WebView.
			vingWebImageHolder.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {

						return true;
					}
					return false;
				}

			});

			// Created on the UI thread, so every runnable posted to it may touch views.
			mHandler = new Handler();

			// Fires only for image vings loaded by playUrl: it clears the loading state, hides the
			// thumbnail, and 6000 ms later advances to nextIndex unless a manual tap is pending.
			vingWebImageHolder.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					loadingProgress.setVisibility(View.GONE);
					videoLoading = false;
					// The worker thread only sleeps; the visibility change is posted back through
					// mHandler because views may only change on the UI thread.
					new Thread(new Runnable() {
						public void run() {

							try {
								Thread.sleep(1);
								mHandler.post(new Runnable() {
									public void run() {
										vingImageHolder
												.setVisibility(View.GONE);

									}
								});
							} catch (Exception e) {
							}

						}
					}).start();

					new Thread(new Runnable() {
						public void run() {

							try {
								Thread.sleep(6000);
								mHandler.post(new Runnable() {
									public void run() {
										// Example: after a thumbnail tap on an image ving
										// gifmanualPlay is true, so this timer only resets it to
										// false and the following timer is free to advance.
										if (playlistHasNext()
												&& gifmanualPlay == false) {
											playNext();
										} else if (gifmanualPlay == true) {
											gifmanualPlay = false;
										}

									}
								});
							} catch (Exception e) {
							}

						}
					}).start();

				}
			});
		}
	}

	/**
	 * Rebuilt from scratch on every call and inflates at most one menu resource, chosen from
	 * sameUser, the parent's public, private, subscribe and save flags, and whether the parent
	 * with replies is playing. Example: another user's non-public ving with subscribe 1 gives the
	 * unsubscribe menu; the owner's public ving playing the parent with 3 replies gives share plus
	 * delete-all.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Another user's ving in a non-public blog only ever gets subscribe or unsubscribe, and
		// only when the parent's owner is not the current user.
		if (sameUser == false && parentVing.getPublicVing() != 1) {

			if (parentVing.getVingSubscribe() == 1
					&& parentVing.getVingUserID() != vingCurrentUserID) {
				getSupportMenuInflater().inflate(R.menu.menu_viewer_unsubscribe,
						menu);
			} else if (parentVing.getVingSubscribe() == 0
					&& parentVing.getVingSave() == 1
					&& parentVing.getVingUserID() != vingCurrentUserID) {
				getSupportMenuInflater().inflate(R.menu.menu_viewer_subscribe,
						menu);
			}
		} else {

			// For private vings, or other people's non-public blogs, only the poster of the
			// playing ving gets delete options and everyone else gets no menu.
			if (parentVing.getPrivateVing() != 0
					|| (parentVing.getVingUserID() != vingCurrentUserID && parentVing
							.getPublicVing() != 1)) {
				if (sameUser) {
					if (parentVingPlaying && parentVing.getVingBackCount() > 0) {
						getSupportMenuInflater().inflate(
								R.menu.menu_viewer_delete_all, menu);
					} else {
						getSupportMenuInflater().inflate(R.menu.menu_viewer, menu);
					}
				}
			} else {
				// The owner of the blog, while playing their own ving, gets share with or without
				// delete-all; other users get share only when the blog is public.
				if (parentVing.getPublicVing() != 1) {
					if (parentVingPlaying && parentVing.getVingBackCount() > 0
							&& sameUser
							&& parentVing.getVingUserID() == vingCurrentUserID) {
						getSupportMenuInflater().inflate(
								R.menu.menu_viewer_share_delete_all, menu);
					} else if (sameUser
							&& parentVing.getVingUserID() == vingCurrentUserID) {
						getSupportMenuInflater().inflate(
								R.menu.menu_viewer_share, menu);
					} else if (parentVing.getPublicVing() == 1) {
						getSupportMenuInflater().inflate(
								R.menu.menu_viewer_share_only, menu);
					}
				} else {
					if (parentVingPlaying && parentVing.getVingBackCount() > 0
							&& sameUser
							&& parentVing.getVingUserID() == vingCurrentUserID) {
						getSupportMenuInflater().inflate(
								R.menu.menu_viewer_share_delete_all, menu);
					} else if (sameUser
							&& parentVing.getVingUserID() == vingCurrentUserID) {
						getSupportMenuInflater().inflate(
								R.menu.menu_viewer_share, menu);
					} else if (parentVing.getPublicVing() == 1) {
						getSupportMenuInflater().inflate(
								R.menu.menu_viewer_share_only, menu);
					}
				}
			}
		}
		return true;
	}

	/**
	 * The menu key pauses or resumes the user's own playback or load before opening the menu;
	 * every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (videoView.isPlaying() || videoLoading) {
				if (sameUser) {
					pauseResumeVing();
				}
			}
			openOptionsMenu();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Returns true for every item handled here; delete_ving removes only the ving at playIndex,
	 * while delete_ving_all passes the parent's id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			Intent i = new Intent(this, VingHomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else if (itemId == R.id.delete_ving) {
			openDeleteDialog(playlist[playIndex].getVingID());
		} else if (itemId == R.id.delete_ving_all) {
			openDeleteDialog(parentVing.getVingID());
		} else if (itemId == R.id.subscribe_ving) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new AsyncSubscribeVing().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, parentVing.getVingID());
			} else {
				new AsyncSubscribeVing().execute(parentVing.getVingID());
			}
		} else if (itemId == R.id.unsubscribe_ving) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new AsyncUnsubscribeVing().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, parentVing.getVingID());
			} else {
				new AsyncUnsubscribeVing().execute(parentVing.getVingID());
			}
		} else if (itemId == R.id.share_ving) {
			// Share type 0 is another user's public blog, type 2 is the user's own unsaved blog
			// (save flag 0), and type 1 covers everything else.
			if (sameUser == false && parentVing.getPublicVing() == 1) {
				shareIt(0);
			} else if (sameUser == true && parentVing.getVingSave() == 0) {
				shareIt(2);
			} else {
				shareIt(1);
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * SHARE it
	 * */
	public void shareIt(int sharetype) {
		// Keeps the text after the first "Blog:" marker; for example "Blog: Trip" splits into ""
		// and " Trip" and becomes "Trip", while a title without the marker is only trimmed.
		String[] separated = parentVing.getTitle().split("Blog:");
		String vingTitle;
		if (separated.length > 1) {
			vingTitle = separated[1].trim();
		} else {
			vingTitle = separated[0].trim();
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

		// Set the MIME type
		shareIntent.setType("text/plain");

		String shareTitle = "Share Ving...";
		// Keeps the part before ": #"; for example "sam: #4" becomes "sam".
		String[] separatedVinger = parentVing.getUser().getUsername()
				.split(": #");
		String vingUsername = separatedVinger[0].trim();

		if (sharetype == 1) {
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Watch my Video Blog on AlviRio");

			// The link is built from the parent's id and the first three characters of its
			// thumbnail file name, so that name must have at least three characters or substring
			// throws.
			String shareBody = "I posted a Video Blog on AlviRio - '"
					+ vingTitle
					+ "'\n\nhttp://www.videoblog.example/watch.php/"
					+ parentVing.getVingID()
					+ "/"
					+ parentVing.getVingThumbnailFileName()
							.substring(0, 3);

			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		} else if (sharetype == 0) {

			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Watch "
					+ vingUsername + "'s Video Blog on AlviRio");

			String shareBody = vingUsername
					+ " posted a Video Blog on AlviRio - '" + vingTitle
					+ "'\n\nhttp://www.videoblog.example/watch.php/"
					+ parentVing.getVingID()
					+ "/"
					+ parentVing.getVingThumbnailFileName()
							.substring(0, 3);

			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		} else if (sharetype == 2) {
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Watch my Video Blog on AlviRio");

			String shareBody = "I posted a Video Blog on AlviRio - '"
					+ vingTitle
					+ ".'\n\nAfter you watch it, you can download the AlviRio App to watch my other video blogs, reply to my video blogs or create your own video blogs.\n\nClick the link below to watch my video blog.\n\nhttp://www.videoblog.example/watch.php/"
					+ parentVing.getVingID()
					+ "/"
					+ parentVing.getVingThumbnailFileName()
							.substring(0, 3);

			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			shareTitle = "Share Video Blog...";
		}
		// Lets the user pick the sending app; the chooser title is changed only for share type 2.
		context.startActivity(Intent.createChooser(shareIntent, shareTitle));
	}

	/**
	 * Re-enables the reply button that the capture click disabled, then checks its branches in
	 * order, and the first match wins.
	 */
	public void onResume() {
		super.onResume();

		vingBackButton.setEnabled(true);

		SharedPreferences settings = AppPrefs.getPreferences(getBaseContext());
		String userEmail = settings.getString("email", "");

		// An empty stored email means no saved account, so this branch only fires when an account
		// is stored but the session is gone.
		if (userEmail.isEmpty() == false && VingApp.isLoggedIn(this) == false) {
			sendToLogIn();
			return;
		} else if (videoLoading == false && urlPlaying == null && vingPlayWait == false && pageLoading == false) {
			sendToLogIn();
			return;
		} else if (videoView.isPlaying() == false && videoLoading == false
				&& urlPlaying != null && vingType == 0 && pageLoading == false) {
			resumeVingButton.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			vingImageHolder.setVisibility(View.VISIBLE);
			videoView.resume();
		} else if (urlPlaying == null && videoLoading == false && vingPlayWait == false && pageLoading == false) {
			showMessageLong("Unable to play Ving - Please Try Again");
			startActivity(VingApp.getVingHomeIntent(context));
			return;
		}
	}

	/**
	 * Left empty; switch changes are handled by the click and checked-change listeners instead.
	 */
	public void onChangeAttempted(boolean isChecked) {
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void showMessageLong(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * onClick handler handles clicks for all object events in this screen
	 * */
	public void onClick(View view) {
		// The VingHomeUserActivity intent is created for every click but only the vingBackUsername
		// case starts it.
		final GlobalState gs = ((GlobalState) getApplication());
		Intent intent = new Intent(this, VingHomeUserActivity.class);

		switch (view.getId()) {

		// Tapping the switch restarts the activity in the other mode.
		case R.id.switch1:
			if (playMode.intValue() == PLAY_MODE_ALL) {
				playNew(parentVing);
			} else {
				playAll(parentVing);
			}
			break;
		// Playback stops and the button is disabled so a second tap cannot start the camera twice;
		// onResume enables it again.
		case R.id.vingBackButton:
			videoView.stopPlayback();
			vingBackButton.setEnabled(false);
			beginCaptureActivityVingView();
			break;
		case R.id.parentVingLabel:
			showMessage("Playing all Vings");
			playAll(parentVing);
			break;
		// Opens the wall of whoever posted the playing ving, passing the user id through a static
		// field and resetting the saved scroll position to 0.
		case R.id.parentUsernameLabel:
			Ving v = playlist[playIndex];
			VingHomeUserActivity.vingCurrentUserID = v.getUser().getVingUserID();
			gs.setscrollPositionOther(0);
			Intent i = new Intent(this, VingHomeUserActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		// The tapped view's tag is cast to the VingUser to open.
		case R.id.vingBackUsernameAdapter:
			gs.setscrollPositionOther(0);
			viewHomeUser((VingUser) view.getTag());
			break;
		case R.id.vingBackUsername:
			Ving vingInfo = playlist[playIndex];
			// The label names the single private recipient when the parent, or a ving by the
			// parent's owner, is playing; that user is the one opened.
			if (parentVing.getPrivateVing() > 0 && vingPrivateUserList.size() == 1 && (parentVing.getVingID() == vingInfo.getVingID() || parentVing
					.getUser().getVingUserID() == vingInfo.getUser().getVingUserID())) {
				VingHomeUserActivity.vingCurrentUserID = vingPrivateUserList.get(0).getVingUserID();
			} else {
				VingHomeUserActivity.vingCurrentUserID = parentVing.getUser().getVingUserID();
			}
			gs.setscrollPositionOther(0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		// Taps are ignored while a ving loads or a manual image tap is pending; gifmanualPlay is
		// set from the type of the ving playing before the tap, because updatePlayer replaces
		// vingType afterwards.
		case R.id.threadThumbnail:

			if (videoLoading == false && gifmanualPlay == false) {
				if (vingType == 1) {
					gifmanualPlay = true;
				}
				loadVing((Ving) view.getTag());

				Ving item = (Ving) view.getTag();
				playIndex = getIndexFromPlaylist(item.getVingID());
				updatePlayer();
			}
			break;
		// While vingPlayWait is set nothing has been loaded yet, so the toggle is skipped and only
		// the resume button starts the first load.
		case R.id.pauseVingButton:
		case R.id.resumeVingButton:
			if (vingPlayWait == false) {
				pauseResumeVing();

			}

			if (vingPlayWait == true && view.getId() == R.id.resumeVingButton) {
				Log.d(TAG, "Start Ving");
				loadVing(playlist[playIndex]);
				vingPlayWait = false;
				resumeVingButton.setVisibility(View.GONE);
				showMessage("Playing all Vings");
			}

			break;
		}
	}

	/**
	 * viewHomeUser
	 * */
	private void viewHomeUser(VingUser u) {
		// VingHomeUserActivity reads the static user id when it starts, so it must be set before
		// startActivity.
		VingHomeUserActivity.vingCurrentUserID = u.getVingUserID();
		Intent intent = new Intent(this, VingHomeUserActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Opens a dialog asking for delete
	 */
	protected void openDeleteDialog(final int vingID) {
		// YES sends the id to the server on a background task; NO only closes the dialog.
		String combinedMessage = "Do you want to delete your Ving?";
		new AlertDialog.Builder(this)
				.setTitle("Delete Ving")
				.setMessage(combinedMessage)
				.setIcon(R.drawable.ving_launcher_icon)
				.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
									new AsyncDeactivateVing().executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											vingID);
								} else {
									new AsyncDeactivateVing()
											.execute(vingID);
								}
							}
						}).setNegativeButton("NO", null).show();
	}

	/**
	 * AsyncDeactivateVing
	 */
	private class AsyncDeactivateVing extends
			AsyncTask<Integer, Void, Boolean> {
		/**
		 * Runs off the UI thread with the stored session cookie.
		 */
		protected Boolean doInBackground(Integer... vingID) {

			ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			return api.deleteVing(vingID[0]);
		}

		protected void onPostExecute(Boolean response) {
			// A false result is treated as an expired session; success returns to the home screen,
			// because the ving just shown was removed.
			if (response == false) {
				sendToLogIn();
			} else {
				showMessageLong("Your Ving has been removed");
				startActivity(VingApp.getVingHomeIntent(context));
			}
		}
	}

	/**
	 * Spins on the system clock until at least n milliseconds have passed, keeping the calling
	 * thread busy the whole time; n of 0 or less returns after one read.
	 */
	public static void waiting(int n) {
		long t0, t1;
		t0 = System.currentTimeMillis();
		do {
			t1 = System.currentTimeMillis();
		} while (t1 - t0 < n);
	}

	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Suspending the VideoView lets onResume call resume() on it when returning to a paused
		// video.
		videoView.suspend();
	}

	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// Stops the video, clears the WebView cache including files on disk, and blocks any later
		// auto-advance through vingPlay.
		videoView.stopPlayback();
		vingWebImageHolder.clearCache(true);
		vingPlay = false;
	}

	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	/** onPrepared for video View */
	public void onPrepared(final MediaPlayer mp) {
		// Starts playback at once, then polls on the UI thread for the first frame before
		// uncovering the surface.
		Log.d(TAG, "onPrepared");
		videoView.requestFocus();
		videoView.start();

		// Checks every 1 ms through mHandler, without blocking the UI thread, until playback
		// position passes 0 or videoLoading is cleared. Only then is the white cover made
		// transparent.
		mHandler.post(new Runnable() {
			public void run() {
				if (mp != null && videoLoading == true) {
					if (videoView.getCurrentPosition() > 0) {
						videoView.setBackgroundColor(Color.TRANSPARENT);
						videoLoading = false;
					} else {
						mHandler.postDelayed(this, 1);
					}
				}

				// Once loading is cleared the spinner goes, and the thumbnail is hidden on a later
				// UI pass. Example: at position 0 the runnable reposts itself after 1 ms; at
				// position 40 the same run sets the background transparent, clears videoLoading
				// and reaches this block.
				if (videoLoading == false) {
					loadingProgress.setVisibility(View.GONE);
					new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(1);
								mHandler.post(new Runnable() {
									public void run() {
										vingImageHolder.setVisibility(View.GONE);

									}
								});
							} catch (Exception e) {
							}

						}
					}).start();
				}
			}
		});
	}

	/** onCompletion for video View */
	public void onCompletion(MediaPlayer mp) {
		// Advances automatically when updatePlayer found a next entry; at the end of the playlist
		// only the resume button is shown.
		if (playlistHasNext()) {
			playNext();
		} else {
			resumeVingButton.setVisibility(View.VISIBLE);
		}
		Log.d(TAG, "onCompletion");
	}

	/**
	 * Update title label, count labels, and main media label
	 * */
	private void updatePlayer() {
		// Must run after each change of playIndex: it shows the thumbnail, marks the ving as seen
		// in the local wall lists, moves the playing flag, recomputes nextIndex, the counts and
		// labels, and refreshes the menu flags.
		Ving v = playlist[playIndex];
		String vingPicUrl = ApiWorker.getVingThumbnailUrl(v);
		UrlImageViewHelper.setUrlDrawable(vingImageHolder, vingPicUrl);

		// Changes only the local object; no server request is made here.
		v.setIsNew(false);
		Log.d(TAG, "vingID" + v.getVingID());

		// Mark Ving as old
		int vingWallSize = VingApp.getWall().vings.size();
		int vingIDPlaying = v.getVingID();
		int vingIDPlayingParent = parentVing.getVingID();

		vingType = v.getVingType();

		// In the main wall list, finds the parent entry; playing the parent clears its new flag,
		// and playing a reply lowers its new-reply count by one, never below 0. Example: a count
		// of 2 becomes 1.
		for (int i = 0; i < vingWallSize; i++) {

			if (VingApp.getWall().vings.get(i).getVingID() == vingIDPlayingParent) {
				if (vingIDPlaying == vingIDPlayingParent) {
					VingApp.getWall().vings.get(i).setIsNew(false);
				} else {
					if (VingApp.getWall().vings.get(i).getVingBackCountNew() > 0
							&& parentVing.getVingID() != v.getVingID()) {
						VingApp.getWall().vings.get(i)
								.setVingBackCountNew(
										VingApp.getWall().vings.get(i)
												.getVingBackCountNew() - 1);
					}
				}
				break;

			}
		}

		// Same bookkeeping for the public wall list.
		int vingPublicWallSize = VingApp.getWall().vingsPublic.size();
		for (int i = 0; i < vingPublicWallSize; i++) {

			if (VingApp.getWall().vingsPublic.get(i).getVingID() == vingIDPlayingParent) {
				if (vingIDPlaying == vingIDPlayingParent) {
					VingApp.getWall().vingsPublic.get(i).setIsNew(false);
				} else {
					if (VingApp.getWall().vingsPublic.get(i)
							.getVingBackCountNew() > 0
							&& parentVing.getVingID() != v.getVingID()) {
						VingApp.getWall().vingsPublic.get(i)
								.setVingBackCountNew(
										VingApp.getWall().vingsPublic.get(i)
												.getVingBackCountNew() - 1);
					}
				}
				break;

			}
		}

		// The other-user wall may not exist, in which case it is skipped; the inner loop changes
		// the count at most once, since it breaks on its first decrement.
		if (VingApp.getOtherUserWall() != null) {
			int vingUserWallSize = VingApp.getOtherUserWall().vingsOtherUser
					.size();
			for (int i = 0; i < vingUserWallSize; i++) {

				if (VingApp.getOtherUserWall().vingsOtherUser.get(i).getVingID() == vingIDPlayingParent) {
					if (vingIDPlaying == vingIDPlayingParent) {
						VingApp.getOtherUserWall().vingsOtherUser.get(i)
								.setIsNew(false);
						break;
					}
					for (int j = 0; j < playlist.length; j++) {
						if (VingApp.getOtherUserWall().vingsOtherUser.get(i)
								.getVingBackCountNew() > 0
								&& parentVing.getVingID() != v.getVingID()) {
							VingApp.getOtherUserWall().vingsOtherUser
									.get(i)
									.setVingBackCountNew(
											VingApp.getOtherUserWall().vingsOtherUser
													.get(i)
													.getVingBackCountNew() - 1);
							break;
						}
					}
					break;

				}
			}
		}

		// Clearing the previous entry first keeps this method to one flagged entry at a time.
		if (playIndexOld > -1) {
			Ving vOld = playlist[playIndexOld];
			vOld.setIsPlaying(false);
		}

		v.setIsPlaying(true);
		playIndexOld = playIndex;
		vingListView.setSelection(playIndex);

		// Get new ving count

		int newCount = 0;
		// Counts new vings from other users, skipping index 0. Example: entries 1 and 3 new from
		// others and entry 2 new but the user's own give 2.
		for (int i = 0; i < playlist.length; i++) {

			if (playlist[i].isNew() == true && i > 0
					&& vingCurrentUserID != playlist[i].getUser().getVingUserID()) {
				newCount++;
			}
		}

		// End Get new ving count

		if (newCount > 0) {
			toggleSwitch.enableClick();
		} else if (!toggleSwitch.isChecked()) {
			toggleSwitch.setClickable(false);
		}

		// Check for next index -1 indicates there is no next
		if (playIndex == playlist.length - 1) {
			nextIndex = -1;
		} else {
			if (playMode.intValue() == PLAY_MODE_NEW) {
				for (int i = playIndex + 1; i < playlist.length; i++) {
					if (playlist[i].isNew()
							&& vingCurrentUserID != playlist[i].getUser().getVingUserID()) {
						nextIndex = i;
						break;
					} else {
						nextIndex = -1;
					}
				}

			} else {
				nextIndex = playIndex + 1;
			}
		}

		// Check for previous index -1 indicates no previous
		if (playIndex == 0) {
			previousIndex = -1;
		} else {
			if (playMode.intValue() == PLAY_MODE_NEW) {
				for (int i = playIndex - 1; i > -1; i--) {
					if (playlist[i].isNew()) {
						previousIndex = 1;
						break;
					} else {
						previousIndex = -1;
					}
				}

			} else {
				previousIndex = playIndex - 1;
			}
		}

		// Switch Text
		toggleSwitch.setTextOff("All (" + totalVingBacks + ")");
		toggleSwitch.setTextOn("New (" + newCount + ")");

		// Remaining ving count

		int remainCount = playlist.length - playIndex - 1;

		String textRemainVingBacks = (remainCount) + " "
				+ getString(R.string.vings_remaining);

		if (playlist.length > 1) {

			remainVingBacks.setText(textRemainVingBacks);
			remainVingBacks.setVisibility(View.VISIBLE);
		}
		// A single-entry playlist hides the reply bar and the switch.
		if (playlist.length == 1) {
			mainViewB.setVisibility(View.GONE);
			toggleSwitch.setVisibility(View.GONE);
		} else {
			mainViewB.setVisibility(View.VISIBLE);
			toggleSwitch.setVisibility(View.VISIBLE);
		}

		// Profile of the user who posted the playing ving
		String profilePicUrl = ApiWorker.getUserPicUrl(v.getUser());

		parentVingProfileImage.setVisibility(View.VISIBLE);
		if (org.apache.commons.lang3.StringUtils.isNotBlank(profilePicUrl)) {
			UrlImageViewHelper.setUrlDrawable(parentVingProfileImage,
					profilePicUrl, R.drawable.user_profile_80x80_default);
		} else {
			parentVingProfileImage.setImageDrawable(getResources().getDrawable(
					R.drawable.user_profile_80x80_default));
		}
		parentUsernameLabel.setText(v.getUser().getUsername());
		dateLabel.setText(v.getCreateDate());
		dateLabel.setVisibility(View.VISIBLE);
		parentUsernameLabel.setVisibility(View.VISIBLE);
		parentUsernameLabel.setTextColor(Color.BLUE);
		parentVingLabel.setTextColor(Color.BLUE);

		int publicVing = parentVing.getPublicVing();
		int privateVing = parentVing.getPrivateVing();

		// Icons are changed only for public or private parents; otherwise the layout's images
		// stay.
		if (publicVing == 1) {
			globalImage.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_location_web_site_dark));
		}

		if (privateVing > 0) {
			privateImage.setImageBitmap(BitmapFactory.decodeResource(
					getResources(),
					R.drawable.ic_device_access_accounts_dark));
		}
		vingBackUsername.setVisibility(View.VISIBLE);

		// The second user line has three outcomes: hidden while a non-private parent plays; the
		// parent's owner (or a single private recipient) with an arrow for unsaved or private
		// blogs, or a reply by someone other than the owner; and hidden for the owner's own reply
		// in a saved blog.
		if (parentVing.getVingID() == v.getVingID() && privateVing == 0) {
			arrowImage.setVisibility(View.GONE);
			vingBackUsername.setText("");
			vingBackProfileImage.setVisibility(View.GONE);
		} else if (parentVing.getVingSave() == 0 || privateVing > 0
				|| parentVing.getUser().getVingUserID() != v.getUser().getVingUserID()) {
			vingBackUsername.setText(parentVing.getUser().getUsername());
			String profilePicUrlVingBack = ApiWorker.getUserPicUrl(parentVing
					.getUser());
			vingBackProfileImage.setVisibility(View.VISIBLE);

			// Screens 854 px high or less drop the date to make room; the multi-recipient list
			// below shows it again.
			if (screenHeight <= 854) {
				dateLabel.setVisibility(View.GONE);
			}

			if (privateVing > 0) {

				// A single private recipient replaces the owner when the parent or one of the
				// owner's own replies plays, matching the target that onClick opens for this
				// label.
				if (vingPrivateUserList.size() == 1) {
					if (parentVing.getVingID() == v.getVingID()
							|| parentVing.getUser().getVingUserID() == v
									.getUser().getVingUserID()) {
						vingBackUsername.setText(vingPrivateUserList.get(0)
								.getUsername());
						profilePicUrlVingBack = ApiWorker
								.getUserPicUrl(vingPrivateUserList.get(0));

						Log.d(TAG, "userVing(" + v.getUser().getUsername()
								+ ")");
					}
				}
				// multi private vings
				if (vingPrivateUserList.size() > 1) {
					VingPrivateListAdapter adapterPrivate = new VingPrivateListAdapter(
							this, vingPrivateUserList, parentVing.getUser(),
							v.getUser());

					adapterPrivate.setOnUsernameClicked(this);
					vingPrivateList.setAdapter(adapterPrivate);
					vingBackProfileImage.setVisibility(View.GONE);
					vingBackUsername.setVisibility(View.GONE);
					dateLabel.setVisibility(View.VISIBLE);

				}
			}
			vingBackUsername.setTextColor(Color.BLUE);
			vingBackUsername.setSelected(true);

			if (org.apache.commons.lang3.StringUtils
					.isNotBlank(profilePicUrlVingBack)) {
				UrlImageViewHelper.setUrlDrawable(vingBackProfileImage,
						profilePicUrlVingBack,
						R.drawable.user_profile_80x80_default);
			}
			arrowImage.setBackgroundResource(R.drawable.arrow_down);

			arrowImage.setVisibility(View.VISIBLE);
		} else {
			// show only Parent information;
			if (parentVing.getVingSave() == 1) {
				vingBackUsername.setVisibility(View.GONE);
				vingBackProfileImage.setVisibility(View.GONE);
				arrowImage.setVisibility(View.GONE);
			}
		}

		// Both flags are read by onPrepareOptionsMenu and the menu key, so they must be set before
		// the menu is invalidated below.
		if (parentVing.getVingID() == v.getVingID()) {
			parentVingPlaying = true;
		} else {
			parentVingPlaying = false;
		}

		if (v.getUser().getVingUserID() == vingCurrentUserID) {
			sameUser = true;
		} else {
			sameUser = false;
		}

		// Set Image Size

		if (screenSize >= 2) {
			int profileWidth = 150;
			int profileHeight = 200;
			if (screenWidth >= 1200) {
				profileWidth = 225;
				profileHeight = 300;
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					profileWidth, profileHeight);
			vingBackProfileImage.setLayoutParams(layoutParams);
			parentVingProfileImage.setLayoutParams(layoutParams);
		}

		// Rebuilds the menu from the new flags; before Honeycomb the menu is prepared each time it
		// opens.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			supportInvalidateOptionsMenu();
		}
	}

	/** Restarts the viewer playing all vings in sequence */
	private void playAll(Ving parentVing) {
		// Stores the arguments in GlobalState and restarts this activity with CLEAR_TOP, which
		// finishes this instance and creates a new one that reads them in onCreate. Mode 3 maps to
		// all and, being 3, starts playing at once instead of waiting for resume.
		GlobalState gs = ((GlobalState) getApplication());
		gs.setvingParent(parentVing);
		gs.setplayVingID(firstNewVingID);
		gs.setplayMode(3);

		Intent intent = new Intent(this, VingViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/** Plays only new vings in sequence */
	private void playNew(Ving parentVing) {
		// Mode 1 maps to new; if the new instance finds no new vings, initRepliesList falls back
		// to all and the viewer waits for the resume button.
		GlobalState gs = ((GlobalState) getApplication());
		gs.setvingParent(parentVing);
		gs.setplayVingID(firstNewVingID);
		gs.setplayMode(1);

		Intent intent = new Intent(this, VingViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/** Plays vings based on an index */
	private void playIndex(int index) {
		// Calls loadVing before updatePlayer, in the same order as playNext.
		Log.d(TAG, "playIndex(" + index + ")");
		playIndex = index;
		loadVing(playlist[playIndex]);
		updatePlayer();
	}

	/** Plays vings based nextIndex */
	private void playNext() {
		Log.d(TAG, "playNext");
		// Does nothing at the end of the playlist or after onStop. loadVing's URL arrives
		// asynchronously on the UI thread after updatePlayer has run, so playUrl sees the new
		// ving's vingType.
		if (nextIndex > -1 && vingPlay) {
			playIndex = nextIndex;
			loadVing(playlist[playIndex]);
			updatePlayer();
		}
	}

	/** Checks if there is a next ving */
	private boolean playlistHasNext() {
		return nextIndex > -1;
	}

	/**
	 * Gets index for a particular VingID
	 * 
	 * @return int
	 * */
	private int getIndexFromPlaylist(int vingID) {
		// Linear search that returns the first match; null, empty or missing gives -1.
		if (playlist == null || playlist.length == 0) {
			return -1;
		} else {
			for (int i = 0; i < playlist.length; i++) {
				if (playlist[i].getVingID() == vingID) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Opens the camera to record a reply to the parent ving
	 * */
	private void beginCaptureActivityVingView() {
		// CameraActivity reads the parent through static fields, so they are set before it starts.
		Intent intent = new Intent(this, CameraActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Pass the parent ving to the camera screen
		CameraActivity.parentVingID = parentVing.getVingID();
		CameraActivity.saveVingDevice = parentVing.getVingSave();
		CameraActivity.parentVing = parentVing;

		startActivity(intent);
	}

	/**
	 * AsyncGetVingBackInformation
	 * */

	private class AsyncGetVingBackInformation extends
			AsyncTask<Ving, Void, VingPrivateUser> {
		/**
		 * Runs off the UI thread with the stored session cookie; the parent is passed as the only
		 * argument.
		 */
		protected VingPrivateUser doInBackground(Ving... ving) {

			ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			return api.getVingBackInformation(ving[0]);
		}

		protected void onPostExecute(VingPrivateUser v) {
			// A null result is treated as an expired session; pageLoading stays true, so the login
			// callback repeats this request.
			if (v == null) {
				sendToLogIn();
			} else {

				// Assigned before updatePlayer and before any click can read it.
				vingPrivateUserList = v.vingPrivateUser;

				// Play modes 2 and 3 play all vings, any other plays new ones
				playModeOriginal = playMode;
				if (playMode.intValue() == 2 || playMode.intValue() == 3) {
					playMode = PLAY_MODE_ALL;
				} else {
					playMode = PLAY_MODE_NEW;
				}

				// Cleared before playback starts so onResume and the login callback treat later
				// failures as ving loads.
				pageLoading = false;

				playlist = parentVing.toArray();
				totalVingBacks = playlist.length;

				// Example: if playVingID is not in the playlist, -1 is replaced by index 0.
				playIndex = getIndexFromPlaylist(playVingID);

				if (playIndex == -1) {
					playIndex = 0;
				}
				initRepliesList();

				updatePlayer();
				// Example: raw mode 2 maps to all and waits for the resume button; raw mode 3 maps
				// to all and loads at once; raw mode 1 with no new vings is forced to all by
				// initRepliesList and also waits.
				if (!(playMode == PLAY_MODE_NEW || playModeOriginal == 3)) {
					vingPlayWait = true;
					resumeVingButton.setVisibility(View.VISIBLE);
					loadingProgress.setVisibility(View.GONE);
				} else {
					loadVing(playlist[playIndex]);
				}

				// The switch is set before its listener is attached, so this setChecked does not
				// restart the activity.
				if (playMode == PLAY_MODE_ALL) {
					toggleSwitch.setChecked(false);
				} else {
					toggleSwitch.setChecked(true);
				}

				toggleSwitch
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								if (isChecked) {
									playNew(parentVing);
								} else {
									showMessage("Playing all Vings");
									playAll(parentVing);
								}
							}
						});

				GlobalState gs = ((GlobalState) getApplication());
				// A redirect value of 3, or an owner with no friends, shows the share prompt once;
				// the redirect is reset to 0 first.
				if (gs.getrecorderRedirect() == 3
						|| (VingApp.getWall().friends.size() == 0 && parentVing.getVingUserID() == vingCurrentUserID)) {
					gs.setrecorderRedirect(0);
					openNewUserDialog();
				}

			}
		}
	}

	/**
	 * Load a ving
	 * */
	private void loadVing(Ving ving) {

		// Marks loading, shows the spinner and thumbnail, and stops the current video before
		// requesting the next URL; the result reaches playUrl through AsyncGetVingUrl.
		videoLoading = true;

		resumeVingButton.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.VISIBLE);
		videoView.stopPlayback();
		vingImageHolder.setVisibility(View.VISIBLE);

		Log.d(TAG, "videoLoadingLoadVing: " + videoLoading);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new AsyncGetVingUrl().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, ving);
		} else {
			new AsyncGetVingUrl().execute(ving);
		}
	}

	/**
	 * SET video URL
	 * */
	private void playUrl(String url) {
		// Video types continue through onPrepared; other types load a one-image page filling the
		// WebView's height and continue through onPageFinished.
		if (vingType == 0) {
			videoView.setVideoURI(Uri.parse(url));
			vingWebImageHolder.setVisibility(View.GONE);
		} else {
			String pic = "<html><body style=\"margin: 0; padding: 0\">";
			String pic1 = "<center><img height=\"100%\" src=\"";
			String pic2 = "\" /></center></body></html>";
			// Escape the URL so it cannot break out of the src attribute
			String data = pic + pic1 + TextUtils.htmlEncode(url) + pic2;

			vingWebImageHolder.loadDataWithBaseURL(null, data, "text/html",
					"UTF-8", null);
			vingWebImageHolder.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * AsyncGetVingUrl
	 * */
	private class AsyncGetVingUrl extends AsyncTask<Ving, Void, String> {
		protected String doInBackground(Ving... vingID) {

			ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			return api.getVingVideoUrl(vingID[0]);
		}

		/**
		 * null means the session failed and the login callback reloads the ving at playIndex; an
		 * empty string means access was withdrawn and returns home; the resume button is hidden in
		 * every case.
		 */
		protected void onPostExecute(String url) {
			urlPlaying = url; // Used by onResume
			if (url == null) {
				sendToLogIn();
			} else if (url.isEmpty()) {
				showMessageLong("You no longer have access to this Ving");
				startActivity(VingApp.getVingHomeIntent(context));
			} else {
				playUrl(url);
			}
			resumeVingButton.setVisibility(View.GONE);
		}
	}

	/**
	 * toggle pause video
	 * */
	private void pauseResumeVing() {
		// Toggles on the VideoView's own playing state, so calling it while nothing is prepared
		// calls start().
		if (videoView.isPlaying()) {
			videoView.pause();
			resumeVingButton.setVisibility(View.VISIBLE);
		} else {
			videoView.start();
			resumeVingButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Initialize replies array and listview adapter
	 * */
	private void initRepliesList() {

		// Init Replies List

		playlist = parentVing.toArray();
		// New vings are only counted in new mode, so in all mode newCount stays 0 and the branch
		// below always disables the switch; updatePlayer enables it again when it finds new vings.
		int newCount = 0;
		if (playMode.intValue() == PLAY_MODE_NEW) {
			// Count new vings from other users
			for (int i = 0; i < playlist.length; i++) {
				if (playlist[i].isNew() == true
						&& vingCurrentUserID != playlist[i].getUser().getVingUserID()) {
					newCount++;
				}
			}
		}

		toggleSwitch.setTextOn("New (" + newCount + ")");

		// Every playing flag is cleared so updatePlayer leaves exactly one entry flagged.
		for (int i = 0; i < playlist.length; i++) {
			Ving v = playlist[i];
			v.setIsPlaying(false);
		}

		// Check to see if there are any new vings
		if (newCount == 0) {
			// Play all vings
			playlist = parentVing.toArray();
			playMode = PLAY_MODE_ALL;
			toggleSwitch.setChecked(false);
			toggleSwitch.disableClick();
		} else {

			// Set playIndexs based on playMode
			if (playMode.intValue() == PLAY_MODE_NEW) {
				// Skip to the first new ving from another user
				for (int i = 0; i < playlist.length; i++) {

					if (vingCurrentUserID != playlist[i].getUser().getVingUserID()
							&& playlist[i].isNew()) {
						break;

					} else {
						playIndex++;
					}
				}

				// Setting 3 makes the caller start playback at once instead of waiting.
				playModeOriginal = 3;
				showMessage("Playing new Vings");
			}
		}

		// A single-entry playlist shows the first-ving message, with different text for the owner
		// of a saved blog.
		if (playlist.length == 1) {
			alviRioFirst.setVisibility(View.VISIBLE);
			if (parentVing.getVingSave() == 1
					&& parentVing.getUser().getVingUserID() == vingCurrentUserID) {
				alviRioFirst.setText("Press record to add to your blog");
			}
		} else {
			mainViewB.setVisibility(View.VISIBLE);
			toggleSwitch.setVisibility(View.VISIBLE);
			// Arrays.asList returns a fixed-size list backed by the playlist array; thumbnail taps
			// come back to onClick.
			vingBacks = Arrays.asList(playlist);

			VingBackListAdapter adapter = new VingBackListAdapter(this,
					vingBacks, playMode, screenSize, screenDensity,
					screenHeight, screenWidth);
			adapter.setOnThumbnailClicked(this);

			vingListView.setSpacing(20);
			vingListView.setAdapter(adapter);
		}
	}

	/**
	 * Opens a dialog Confirming friends to add
	 */
	protected void openNewUserDialog() {
		// OK opens the share chooser with share type 2.
		String combinedMessage = "Now, let's tell your friends about your video blog.  Add to your video blog at any time by pressing the record button under your video.";
		new AlertDialog.Builder(this)
				.setTitle("Let's Tell Your Friends")
				.setMessage(combinedMessage)
				.setIcon(R.drawable.ving_launcher_icon)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						shareIt(2);
					}
				}).show();
	}

	/**
	 * sendToLogIn
	 * */
	protected void sendToLogIn() {
		// Passes this activity as both context and login listener, so a completed login returns to
		// onLoginListenerComplete.
		VingApp.loginUser(this, this, true);
	}

	protected void sendToLogInInvalid( ) {

		// SignInActivity reads these static flags when it starts, so they are set before
		// startActivity.
		Intent i = new Intent(this, SignInActivity.class);
		SignInActivity.moveToBack = false;
		SignInActivity.loginResponseAttempt = 1;
		startActivity(i);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Retries the pending load after login */
	public void onLoginListenerComplete(LoginResponse loginResponse) {

		Log.d(TAG, "loginComplete");
		// Repeats whichever request was pending: the reply information while the page is loading,
		// otherwise the ving at playIndex.
		if (pageLoading == false) {
			loadVing(playlist[playIndex]);
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new AsyncGetVingBackInformation().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, parentVing);
			} else {
				new AsyncGetVingBackInformation().execute(parentVing);
			}
		}
	}

	/**
	 * subscribe/unsubscribe to Vings
	 * */
	private class AsyncSubscribeVing extends AsyncTask<Integer, Void, Boolean> {
		protected Boolean doInBackground(Integer... vingID) {

			ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			// Second argument 0 subscribes; AsyncUnsubscribeVing passes 1. On success the local
			// flag is updated so the next menu shows the opposite item.
			return api.subscribeVing(vingID[0], 0);
		}

		protected void onPostExecute(Boolean response) {
			if (response == false) {
				sendToLogIn();
			} else {
				showMessageLong("You are now subscribed to this Ving Blog");
				parentVing.setVingSubscribe(1);
			}
		}
	}

	private class AsyncUnsubscribeVing extends AsyncTask<Integer, Void, Boolean> {
		protected Boolean doInBackground(Integer... vingID) {

			ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			return api.subscribeVing(vingID[0], 1);
		}

		/**
		 * False is treated as an expired session; success sets the local subscribe flag to 0.
		 */
		protected void onPostExecute(Boolean response) {
			if (response == false) {
				sendToLogIn();
			} else {
				showMessageLong("You have unsubscribed to this Ving Blog");
				parentVing.setVingSubscribe(0);
			}
		}
	}
}

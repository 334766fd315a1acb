/*
 * Shows the screen for finding and adding friends: a share button, a text search, a Facebook
 * button, a list of incoming friend requests, a list of suggested users and a header counting
 * requests still awaiting an answer. All list data comes from the wall cached in VingApp. onResume
 * either binds that cached wall or calls refreshData, whose result returns through
 * onWallRefreshComplete and binds again. Taps on this screen and inside both lists reach the
 * single onClick, which either opens another activity or starts one of three background tasks that
 * call the server and then reload the wall. How many sections stay visible depends on the request
 * count, the stored screen size, orientation and display height.
 */
package com.alvirio.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.alvirio.android.R;
import com.alvirio.android.adapters.FriendListRequestsAdapter;
import com.alvirio.android.adapters.FriendListSearchAdapter;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingUser;
import com.alvirio.android.data.VingWall;

public class FriendManagementAddActivity extends VingListActivity implements View.OnClickListener,  OnWallRefreshListener {

	private static final String TAG = "FriendManagementActivity";
	private Context context;
	/**
	 * When true, the next onResume reloads the wall instead of binding the cached one, and then
	 * resets this to false; being public and static, it can be set from outside this instance.
	 */
	public static boolean refreshIndicator = false;
	private ListView friendsListRequestsView;
	private LinearLayout listRequestsContainer;
	private TextView pendingHeaderText;
	private EditText searchFriendsText;
	private ImageButton searchFriendsButton;
	private TextView facebookFriendsButton;
	private ProgressBar loadingProgress;	
	private ProgressBar loadingProgressSearch;	
	private ImageButton sharingButton;
	private TextView mAppName;
	
	private boolean showHomeUp = true;
	/**
	 * Screen size from GlobalState, passed to both adapters and used by bindData as a base row
	 * count for hiding sections.
	 */
	private int screenSize;
	private float screenDensity;
	private LinearLayout sharingContainer;
	private LinearLayout searchContainer;
	private ListView friendsListSuggestView;
	private LinearLayout listSuggestContainer;
	/**
	 * Display height from GlobalState; at 800 or less bindData treats the screen as short and
	 * lowers its thresholds by one.
	 */
	private int screenHeight;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_management_add);
		context = this;
		
		// The request list and the suggestion list use the platform ids text1 and text2 as their
		// view ids in the layout.
		friendsListRequestsView = (ListView) findViewById(android.R.id.text1);
		listRequestsContainer = (LinearLayout) findViewById(R.id.listRequestsContainer);
		pendingHeaderText = (TextView) findViewById(R.id.pendingHeaderText);
		searchFriendsText = (EditText) findViewById(R.id.searchFriendsText);
		searchFriendsButton = (ImageButton) findViewById(R.id.searchFriendsButton);
		facebookFriendsButton = (Button) findViewById(R.id.facebookFriendsButton);
		loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);	
		loadingProgressSearch = (ProgressBar) findViewById(R.id.loadingProgressSearch);	
		sharingButton = (ImageButton) findViewById(R.id.sharingButton);
		sharingContainer = (LinearLayout) findViewById(R.id.sharingContainer);
		searchContainer = (LinearLayout) findViewById(R.id.searchContainer);
		// The no-suggestions flag stops the keyboard from offering word completions while a name
		// is typed.
		searchFriendsText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);		
		friendsListSuggestView = (ListView) findViewById(android.R.id.text2);
		listSuggestContainer = (LinearLayout) findViewById(R.id.listSuggestContainer);


		// set listeners
		searchFriendsButton.setOnClickListener(this);
		// These three views report to this activity's onClick; the list adapters are wired to the
		// same onClick in bindData.
		facebookFriendsButton.setOnClickListener(this);
		pendingHeaderText.setOnClickListener(this);
		searchFriendsText.addTextChangedListener(searchTextWatcher);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(showHomeUp);
		ab.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setSplitBackgroundDrawable(this.getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setIcon(R.drawable.ving_home_logo);		
		
		// getIdentifier returns 0 when the platform has no action bar title view, and the
		// ActionBarSherlock title id is then used, so the custom font is set on whichever title
		// view exists.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId == 0) {
			actionBarTitleId = com.alvirio.android.R.id.abs__action_bar_title;
		}
		mAppName = (TextView) findViewById(actionBarTitleId);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
		mAppName.setTypeface(face);

		// Every list section and both spinners start hidden; bindData decides later which sections
		// to show.
		listRequestsContainer.setVisibility(View.GONE);
		pendingHeaderText.setVisibility(View.GONE);
		listSuggestContainer.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
		loadingProgressSearch.setVisibility(View.GONE);
		
		final GlobalState gs = ((GlobalState)getApplication());
		screenSize = gs.getscreenSize();  
		screenDensity = gs.getscreenDensity();  
		screenHeight = gs.getdisplayHeight();
		
		// share space
		sharingButton.setImageResource(R.drawable.ic_social_share);
		sharingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
		
		// search space
		searchFriendsButton.setImageResource(R.drawable.ic_action_search);
		searchFriendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
		// Stays disabled until searchTextWatcher sees more than two characters.
		searchFriendsButton.setEnabled(false);
		
		sharingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareIt();
			}
		});
	

		// openNewUserDialog clears the new-user flag before showing its dialog.
		if(gs.getnewUser()) {
			openNewUserDialog();
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();

		// Undoes the hiding that onClick applies when it launches search or Facebook, so the
		// controls are back when the user returns.
		loadingProgress.setVisibility(View.GONE);
		loadingProgressSearch.setVisibility(View.GONE);
		searchFriendsText.setVisibility(View.VISIBLE);
		searchFriendsButton.setVisibility(View.VISIBLE);
		facebookFriendsButton.setVisibility(View.VISIBLE);
		searchContainer.setVisibility(View.VISIBLE);
		sharingContainer.setVisibility(View.VISIBLE);

		

		// Binds the cached wall unless a reload was requested; a reload starts only while logged
		// in, so with no wall and no login neither branch runs and the lists stay as they were.
		if (refreshIndicator == false && VingApp.getWall() != null) {
			bindData();			
		}
		else if ((refreshIndicator == true || VingApp.getWall() == null) && VingApp.isLoggedIn(this)) {
			refreshData();
			refreshIndicator = false;
		}
		
	}
	
	/**
	 * Clears the application's new-user flag and shows a one-button hint dialog; the OK handler is
	 * empty, so the button only dismisses the dialog.
	 */
	protected void openNewUserDialog() {
		((GlobalState)getApplication()).setnewUser(false);
		String title = "Search for Friends";
		String combinedMessage = "Now, search for anyone you know on AlviRio so you can watch and reply to their video messages.";
		new AlertDialog.Builder(FriendManagementAddActivity.this)
		.setTitle(title)
		.setMessage(combinedMessage)
		.setIcon(R.drawable.ving_launcher_icon)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}}
		).show(); 
	}	
	

	/**
	 * Enables search once the field holds at least three characters.
	 */
	private final TextWatcher searchTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, 
				int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, 
				int before, int count) {
			// Checks the whole field, not the change, so typing "abc" enables the button and
			// erasing the c disables it again.
			searchFriendsButton.setEnabled(searchFriendsText.getText().length() > 2);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false only for item ids not listed here, leaving those to other handlers.
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			Intent intent = new Intent(this, VingHomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (itemId == R.id.profile) {
			startActivity(new Intent(this, UserManagementActivity.class));
		} else if (itemId == R.id.settings) {
			startActivity(new Intent(this, VingAppPreferencesActivity.class));
		} else if (itemId == R.id.about) {
			showAboutDialog();
		} else if (itemId == R.id.logout) {
			VingApp.logOut(this);
			sendToLogInQuit();
		} else if (itemId == R.id.menu_record) {
			// Disabled before the capture screen opens so another tap on the item cannot start it
			// again.
			item.setEnabled(false);
			beginCaptureActivity();
		} else if (itemId == R.id.menu_vingers) {
			Intent intent = new Intent(this, FriendManagementActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();			
		} else if (itemId == R.id.menu_vingers_add) {
			Intent intent = new Intent(this, FriendManagementAddActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();			
		} else if (itemId == R.id.menu_refresh) {
			// The sections are hidden while the reload runs; onWallRefreshComplete calls bindData,
			// which shows them again as the new data allows.
			refreshData();
			listRequestsContainer.setVisibility(View.GONE);
			pendingHeaderText.setVisibility(View.GONE);
			listSuggestContainer.setVisibility(View.GONE);
			item.setActionView(R.layout.indeterminate_progress_action);
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		// The list adapters tag their buttons and views with the VingUser of the row, which the
		// accept, reject, request and profile branches read back.
		int id = v.getId();
		if (id == R.id.searchFriendsButton) {
			// The search field and button give way to a spinner until onResume shows them again.
			loadingProgressSearch.setVisibility(View.VISIBLE);
			searchFriendsButton.setVisibility(View.GONE);
			searchFriendsText.setVisibility(View.GONE);
			String value = searchFriendsText.getText().toString();
			Intent intent = new Intent(this, FriendManagementSearchActivity.class);
			intent.putExtra(FriendManagementSearchActivity.SEARCH_FRIENDS_STRING, value);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, RESULT_OK);
		} else if (id == R.id.facebookFriendsButton) {
			loadingProgress.setVisibility(View.VISIBLE);
			facebookFriendsButton.setVisibility(View.GONE);
			Intent intent = new Intent(this, FacebookActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.acceptFriendButton) {
			// Disabled before the server call so the same row cannot send a second accept while
			// the task runs.
			v.setEnabled(false);
			VingUser accepteduser = (VingUser)v.getTag();
			acceptFriend(accepteduser);
		} else if (id == R.id.rejectFriendButton) {
			v.setEnabled(false);
			VingUser rejecteduser = (VingUser)v.getTag();
			rejectFriend(rejecteduser);
		} else if (id == R.id.vingUsernameText) {
			VingUser user = (VingUser) v.getTag();
			viewHomeUser(user);
		} else if (id == R.id.profilePicImage) {
			VingUser user = (VingUser) v.getTag();
			viewHomeUser(user);
		} else if (id == R.id.pendingHeaderText) {
			Intent intent = new Intent(this, FriendManagementPendingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.requestFriendButton) {
			v.setEnabled(false);
			VingUser receiveduser = (VingUser)v.getTag();
			requestFriend(receiveduser);
		}
	}

	/**
	 * Picks the user id the profile screen opens and passes it through the static field
	 * VingHomeUserActivity.vingCurrentUserID rather than the intent. When the tapped user has the
	 * same id as the first entry of the wall's profile list, the id from
	 * getVingUserIDFriendRequest is used; otherwise the tapped user's own id is used.
	 */
	private void viewHomeUser(VingUser vingUser) {
		VingUser user = VingApp.getWall().profile.get(0);
		if (vingUser.getVingUserID() == user.getVingUserID()) {
			VingHomeUserActivity.vingCurrentUserID = vingUser.getVingUserIDFriendRequest();
		} else {
			VingHomeUserActivity.vingCurrentUserID = vingUser.getVingUserID();
		}
		Intent intent = new Intent(this, VingHomeUserActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void requestFriend(VingUser vingUser) {
		// An existing friend gets a toast and no server call.
		if (vingUser.isFriend()) {
			showMessage(String.format("%1s is already a friend.", vingUser.getUsername()));
		} else {
			// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor
			// lets this call run beside other tasks; older versions use plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AsyncRequestFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vingUser);
			} else {
				new AsyncRequestFriend().execute(vingUser);
			}
		}		
	}

	/**
	 * Same friend check and executor choice as requestFriend.
	 */
	private void rejectFriend(VingUser vingUser) {
		if (vingUser.isFriend()) {
			showMessage(String.format("%1s is already a friend.", vingUser.getUsername()));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AsyncRejectFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vingUser);
			} else {
				new AsyncRejectFriend().execute(vingUser);
			}
		}		
	}

	/**
	 * Same friend check and executor choice as requestFriend.
	 */
	private void acceptFriend(VingUser vingUser) {
		if (vingUser.isFriend()) {
			showMessage(String.format("%1s is already a friend.", vingUser.getUsername()));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AsyncAcceptFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vingUser);
			} else {
				new AsyncAcceptFriend().execute(vingUser);
			}
		}		
	}

	/**
	 * Confirms an incoming request by its request id, not the user id. AsyncTask makes the user
	 * field set in doInBackground visible in onPostExecute; a false result sends the user to log
	 * in, while true reloads the wall and shows a toast.
	 */
	private class AsyncAcceptFriend extends AsyncTask<VingUser, Void, Boolean> {

		VingUser user;
		
		@Override
		protected Boolean doInBackground(VingUser... params) {
			user = params[0];
			final ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			return api.confirmVingFriend(user.getVingUserIDFriendRequest());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == false) {
				sendToLogIn();
			} else {
				refreshData();
				showMessage(String.format("%1s is now one of your Vingers!", user.getUsername()));
			}
		}
	}

	/**
	 * Rejects an incoming request by its request id; results are handled as in AsyncAcceptFriend.
	 */
	private class AsyncRejectFriend extends AsyncTask<VingUser, Void, Boolean> {

		VingUser user;
		
		@Override
		protected Boolean doInBackground(VingUser... params) {
			user = params[0];
			final ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			return api.rejectVingFriend(user.getVingUserIDFriendRequest());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == false) {
				sendToLogIn();
			} else {
				refreshData();
				showMessage(String.format("%1s's Vinger request has been rejected!", user.getUsername()));
			}
		}

	}

	/**
	 * Sends a new request using the target's own user id, unlike accept and reject, which use the
	 * request id; results are handled as in AsyncAcceptFriend.
	 */
	private class AsyncRequestFriend extends AsyncTask<VingUser, Void, Boolean> {

		VingUser user;
		
		@Override
		protected Boolean doInBackground(VingUser... params) {
			user = params[0];
			final ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			return api.requestVingFriend(user.getVingUserID());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == false) {
				sendToLogIn();
			} else {
				refreshData();
				showMessage(String.format("Your Vinger request has been sent to %1s", user.getUsername()));
			}
		}

	}

	private void showMessage(final String message) {

		Toast.makeText(this, message,
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds new adapters from the cached wall on every call, then sets which sections are
	 * visible, so VingApp must hold a wall when it runs.
	 */
	private void bindData() {
		final int requestSize = VingApp.getWall().friendsRequested.size();

		FriendListRequestsAdapter adapterRequests = new
				FriendListRequestsAdapter(this, VingApp.getWall().friendsRequested, screenDensity, screenSize);
		adapterRequests.setOnAcceptClickListener(this);
		adapterRequests.setOnUsernameClicked(this);
		friendsListRequestsView.setAdapter(adapterRequests);

		final int suggestSize = VingApp.getWall().friendsSuggest.size();

		FriendListSearchAdapter adapterSuggest = new
				FriendListSearchAdapter(this, VingApp.getWall().friendsSuggest, screenDensity, screenSize, null);
		adapterSuggest.setOnAcceptClickListener(this);
		adapterSuggest.setOnUsernameClicked(this);
		
		
		friendsListSuggestView.setAdapter(adapterSuggest);

		// Shown only when there are suggestions; the row-count check further down may hide it
		// again.
		if (suggestSize > 0){

			listSuggestContainer.setVisibility(View.VISIBLE);
		}
		else {
			listSuggestContainer.setVisibility(View.GONE);
		}

		if (requestSize > 0){

			listRequestsContainer.setVisibility(View.VISIBLE);
		}
		else {
			listRequestsContainer.setVisibility(View.GONE);
		}
		final int pendingSize = VingApp.getWall().friendsPending.size();
		// With no pending requests the header keeps whatever visibility it had; onCreate, the
		// refresh item and a successful login hide it.
		if (pendingSize > 0) {
			Log.e(TAG, "pendingSize " + pendingSize);
			pendingHeaderText.setVisibility(View.VISIBLE);
			// Singular text for exactly one pending request, plural otherwise.
			if (pendingSize == 1) {
				pendingHeaderText.setText("Waiting for " + pendingSize + " Vinger to Respond to You");
			} else {
				pendingHeaderText.setText("Waiting for " + pendingSize + " Vingers to Respond to You");
			}
			pendingHeaderText.setTextColor(Color.BLUE);
		}

		// fewer rows fit in landscape and on short screens
		int additionalElement = 0;
		// Landscape lowers the thresholds below by 2 and a short screen by 1 more, so the
		// adjustment is 0, -1, -2 or -3.
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {			
			additionalElement = -2;
		}
		if(screenHeight<=800) {			
			additionalElement = additionalElement - 1;
		}
		
		// The share row hides only on a tall portrait screen (adjustment 0) with more than
		// screenSize + 1 requests; with screenSize 3, five requests hide it and four do not.
		if ((requestSize > screenSize + 1) && (additionalElement==0)) {

			sharingContainer.setVisibility(View.GONE);
			
		}
		else {
			sharingContainer.setVisibility(View.VISIBLE);			
		}		

		// With screenSize 3 in landscape on a short screen (adjustment -3), more than 2 requests
		// hide the search row.
		if (requestSize > screenSize + 2 + additionalElement) {

			searchContainer.setVisibility(View.GONE);
			
		}
		else {
			searchContainer.setVisibility(View.VISIBLE);
		
		}

		// Suggestions use the lowest threshold of the three, so they go first as requests grow;
		// below it they show only when the list is not empty.
		if (requestSize > screenSize + additionalElement) {

			listSuggestContainer.setVisibility(View.GONE);
			
		}
		else {
			if(suggestSize>0)
				listSuggestContainer.setVisibility(View.VISIBLE);
		}
	
	}

	@Override
	public void onWallRefreshComplete(final VingWall wall) {
		if (wall == null || wall.vings == null) {
			sendToLogIn();
		} else {
			bindData();
		}
	}

	@Override
	public void onLoginListenerComplete(LoginResponse result) {
		super.onLoginListenerComplete(result);
		if (result == null) {
			sendToLogInInvalid();
		}
		else {
			refreshData();
			listRequestsContainer.setVisibility(View.GONE);
			pendingHeaderText.setVisibility(View.GONE);
		}
	}


}

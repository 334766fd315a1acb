/*
 * Lists friend requests still awaiting an answer, taken from the friendsPending list of the wall
 * cached in VingApp. onResume binds that cached wall or, when none is cached and the user is
 * logged in, calls refreshData, whose result returns through onWallRefreshComplete. Until bindData
 * runs only a progress spinner shows; after it, either the list or an empty-state text is visible.
 * Taps on a row's name or picture open that user's profile screen.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.alvirio.android.R;
import com.alvirio.android.adapters.FriendListPendingAdapter;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingUser;
import com.alvirio.android.data.VingWall;

public class FriendManagementPendingActivity extends VingListActivity implements View.OnClickListener {

	private static final String TAG = "FriendManagementPendingActivity";
	private ListView friendsListPendingView;
	private ProgressBar loadingProgress;	
	private TextView mAppName;
	
	private boolean showHomeUp = true;
	/**
	 * Scroll position saved at each onResume and restored by bindData after the adapter is
	 * replaced.
	 */
	private int currentFriendPosition = 0;
	private int screenSize;	  
	private float screenDensity;
	private TextView friendsListPendingNone;	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_management_pending);
		friendsListPendingView = (ListView) findViewById(R.id.friendsListPendingView);
		loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);	
		friendsListPendingNone = (TextView) findViewById(R.id.friendsListPendingNone);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(showHomeUp);
		ab.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setSplitBackgroundDrawable(this.getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setIcon(R.drawable.ving_home_logo);		
		

		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId == 0) {
			actionBarTitleId = com.alvirio.android.R.id.abs__action_bar_title;
		}
		mAppName = (TextView) findViewById(actionBarTitleId);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
		mAppName.setTypeface(face);
		
		// List and empty text stay hidden behind the spinner until bindData picks one of them.
		friendsListPendingView.setVisibility(View.GONE);
		friendsListPendingNone.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.VISIBLE);
		
		final GlobalState gs = ((GlobalState)getApplication());
		screenSize = gs.getscreenSize();  
		screenDensity = gs.getscreenDensity();  
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read before bindData sets a new adapter, since a new adapter starts the list back at the
		// top.
		currentFriendPosition = friendsListPendingView.getFirstVisiblePosition();

		// With no cached wall and no login, nothing loads and the spinner keeps showing.
		if (VingApp.getWall() != null) {
			bindData();			
		}
		else if (VingApp.getWall() == null && VingApp.isLoggedIn(this)) {
			refreshData();
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
			// Puts the screen back into its loading state; onWallRefreshComplete ends it through
			// bindData.
			friendsListPendingView.setVisibility(View.GONE);
			friendsListPendingNone.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			refreshData();	
			item.setActionView(R.layout.indeterminate_progress_action);
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.vingUsernameText) {
			VingUser user = (VingUser) v.getTag();
			viewHomeUser(user);
		} else if (id == R.id.profilePicImage) {
			VingUser user = (VingUser) v.getTag();
			viewHomeUser(user);
		}
	}

	/**
	 * Uses the same id choice as the add screen: a match with the first profile entry opens the id
	 * from getVingUserIDFriendRequest, anything else opens the tapped user's own id, passed
	 * through a static field.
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
	
	private void bindData() {

		final int pendingSize = VingApp.getWall().friendsPending.size();

		// With no pending requests, only the empty text is shown; otherwise only the list.
		if (pendingSize > 0){
			friendsListPendingNone.setVisibility(View.GONE);

			FriendListPendingAdapter adapterPending = new
					FriendListPendingAdapter(this, VingApp.getWall().friendsPending, screenDensity, screenSize);
			adapterPending.setOnUsernameClicked(this);
			friendsListPendingView.setAdapter(adapterPending);
			// Restores the position saved in onResume; on first entry it is 0, the top of the
			// list.
			friendsListPendingView.setSelection(currentFriendPosition);
			friendsListPendingView.setVisibility(View.VISIBLE);
		}
		else {
			friendsListPendingView.setVisibility(View.GONE);
			friendsListPendingNone.setVisibility(View.VISIBLE);
		}

		// Hidden in both branches, ending the loading state started in onCreate, a refresh or a
		// login.
		loadingProgress.setVisibility(View.GONE);
		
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
			friendsListPendingView.setVisibility(View.GONE);
			friendsListPendingNone.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			refreshData();
		}
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of this screen forward and closes the
	 * activities above it in the task.
	 */
	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, FriendManagementPendingActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	
	
}

/*
 * Lists the signed-in user's friends from the wall cached by VingApp and opens a user's page when
 * a name or picture is tapped. onCreate hides the list behind a progress bar. onResume then either
 * binds the cached wall or, when the static refreshIndicator is set or no wall is cached yet,
 * calls refreshData. onWallRefreshComplete binds the new wall, or sends the user to sign-in when
 * the wall or its vings are missing. When the friend list is empty, bindData opens the add-friends
 * screen and finishes this one. The options menu covers navigation, logout, recording and a manual
 * refresh.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.alvirio.android.R;
import com.alvirio.android.adapters.FriendListAdapter;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingUser;
import com.alvirio.android.data.VingWall;

public class FriendManagementActivity extends VingListActivity implements View.OnClickListener 
{
	@SuppressWarnings("unused")
	private static final String TAG = "FriendManagementActivity";
	
	//Called from other classes when we need to refresh from other activities
	public static boolean refreshIndicator = false;
	
	ListView friendsListView;
	LinearLayout listContainer;
	
	private ProgressBar loadingProgress;

	private boolean showHomeUp = true;
	
	private TextView mAppName;
	
	/**
	 * Saved in onResume and restored in bindData, so the scroll position survives the adapter
	 * being replaced.
	 */
	private int currentFriendPosition = 0;
	
	private int screenSize;
	
	private float screenDensity;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_management);
		friendsListView = (ListView) findViewById(R.id.friendList);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
		
		ActionBar ab = getSupportActionBar();
        
        ab.setDisplayHomeAsUpEnabled(showHomeUp);
        
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
        ab.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
        
        ab.setIcon(R.drawable.ving_home_logo);
        
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

        if (titleId == 0) {
        	 titleId = R.id.abs__action_bar_title;
        }
        
        mAppName = (TextView) findViewById(titleId);

        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
        mAppName.setTypeface(face);
        
		//Initially set the loading panel to visible
        friendsListView.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        
        // Screen size and density come from the application object and are passed to every adapter
        // bindData creates.
        GlobalState gs = (GlobalState) getApplication();
        screenSize = gs.getscreenSize();
        screenDensity = gs.getscreenDensity();
	}
		
	public void onResume() 
	{
		super.onResume();
		// Read before bindData swaps in a new adapter, which would otherwise reset the scroll
		// position.
		currentFriendPosition = friendsListView.getFirstVisiblePosition();
		
		// On first load, VingApp.getWall() will be null and we will need to refresh regardless
		// If this is not the first load, we will check to see if we have set the refresh flag
		if (refreshIndicator == false && VingApp.getWall() != null) {
			bindData();
		}
		else if ((refreshIndicator == true || VingApp.getWall() == null)) 
		{
			// When not logged in, nothing is refreshed and the flag stays set, so the list stays
			// hidden and the next resume tries again.
			if (VingApp.isLoggedIn(this)) 
			{
				refreshData();
			
				refreshIndicator = false;
			}
		}
	}
	
	public void onWallRefreshComplete(VingWall vWall)
	{
		super.onWallRefreshComplete(vWall);
		
		Log.e(TAG, "refreshIndicator " + refreshIndicator);
		
		// A missing wall or a missing vings list is handled like an expired session and sends the
		// user to sign-in.
		if (vWall == null || vWall.vings == null) {
			sendToLogIn();
		}
		else {
			bindData();
		}
		
	}
	
	public void onLoginListenerComplete(LoginResponse loginResponse)
	{
		super.onLoginListenerComplete(loginResponse);
		
		if(loginResponse == null)
			sendToLogInInvalid();
		else 
		{
			// The list is hidden again because refreshData will lead to a rebind once the new wall
			// arrives.
			friendsListView.setVisibility(View.GONE);
	        loadingProgress.setVisibility(View.VISIBLE);
			refreshData();
		}
		
	}
	
	private void bindData()
	{
		// A new adapter is built on each bind, with this activity as its listener, so name and
		// picture taps reach onClick.
		FriendListAdapter adapter = new FriendListAdapter(this, VingApp.getWall().friends, screenDensity, screenSize);
		adapter.setOnUsernameClicked(this);
		friendsListView.setAdapter(adapter);
		
		//Put the position back to where it was before resume
		friendsListView.setSelection(currentFriendPosition);
		
		//Check to see if we have no friends.  If no friends move us to the add friends screen with a message.
		int friendsSize = VingApp.getWall().friends.size();
		// With zero friends, the user gets a toast and the add screen opens with CLEAR_TOP, and
		// this screen finishes instead of showing an empty list.
		if (friendsSize > 0) {
			friendsListView.setVisibility(View.VISIBLE);
		}
		else {
	        showMessage("You have no Vingers - add new Vingers or invite your friends");
	        
	        Intent friendsAddActivity = new Intent(this, FriendManagementAddActivity.class);
			friendsAddActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(friendsAddActivity);
			
			finish();
		}
		
		// Runs in both branches, so the progress bar is hidden whether or not the list was shown.
		loadingProgress.setVisibility(View.GONE);
		
	}
	
	private void showMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Stays true for each handled item; unmatched items return false so other menu handlers
        // can still process them.
        boolean success = true;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			Intent vingIntent = new Intent(this, VingHomeActivity.class);
			vingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(vingIntent);
		}
		else if (itemId == R.id.profile) {
			startActivity(new Intent(this, UserManagementActivity.class));
		} else if (itemId == R.id.settings) {
			startActivity(new Intent(this, VingAppPreferencesActivity.class));
		} else if (itemId == R.id.about) {
            showAboutDialog();
		} else if (itemId == R.id.logout) {

			VingApp.logOut(this);
			
			sendToLogInQuit();
		} else if (itemId == R.id.menu_record) {
			// Disabled before capture starts so a second tap cannot launch another capture.
			item.setEnabled(false);
			beginCaptureActivity();
			
		} else if (itemId == R.id.menu_vingers) {
			// Restarts this same screen with CLEAR_TOP and finishes the current instance, which
			// gives a fresh load.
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
			//Refresh for up to date vingers, thumbnails
			friendsListView.setVisibility(View.GONE);
	        loadingProgress.setVisibility(View.VISIBLE);
			refreshData();
			// Swaps the refresh icon for an indeterminate spinner while the reload runs.
			item.setActionView(R.layout.indeterminate_progress_action);
        } else {
			success = false;
		}
		return success;
    }

	public void onClick(View v) 
	{
		int index = v.getId();
		
		// Name and picture taps act the same; each reads the VingUser stored in the tapped view's
		// tag.
		switch (index)	{
		case R.id.vingUsernameText:
			viewHomeUser((VingUser) v.getTag());
			break;
		case R.id.profilePicImage:
			viewHomeUser((VingUser) v.getTag());
			break;
		}
	}

	private void viewHomeUser(VingUser vingUser) {
		//If this is the currently logged on user then load into the friend settings activity.
		//Otherwise send to view the other user
		VingUser vingUserCurrent = VingApp.getWall().profile.get(0);
		// The target ID is passed through a static field on VingHomeUserActivity before it starts.
		// For the signed-in user, the friend-request ID is used instead of the user ID.
		if (vingUser.getVingUserID() == vingUserCurrent.getVingUserID()) {
			VingHomeUserActivity.vingCurrentUserID = vingUser.getVingUserIDFriendRequest();
		}
		else {
			VingHomeUserActivity.vingCurrentUserID = vingUser.getVingUserID();
		}
		
		final Intent homeUserActivityIntent = new Intent(this, VingHomeUserActivity.class);
		homeUserActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeUserActivityIntent);
	}
	
	/**
	 * Builds an intent for this screen with CLEAR_TOP, so any activities above an existing
	 * instance are removed.
	 */
	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, FriendManagementActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
	
	/**
	 * Only delegates to the superclass; no layout or state is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}

}

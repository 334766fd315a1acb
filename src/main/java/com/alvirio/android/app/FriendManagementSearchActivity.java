/*
 * Lets the user search other users by name and send friend requests from the results. Each search
 * runs in AsyncFriendSearch off the main thread, and its result returns through
 * loadFriendSearchResults. That method fills the list through FriendListSearchAdapter and routes
 * the row buttons back into onClick. Searches start from onResume, the search button, the refresh
 * item, a finished wall refresh and a finished login. The first three need at least three
 * characters, while the two callbacks send whatever text is in the box. A null search result is
 * handled as a lost session and sends the user to log in.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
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
import com.alvirio.android.adapters.FriendListSearchAdapter;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingFriendSearch;
import com.alvirio.android.data.VingUser;
import com.alvirio.android.data.VingWall;

public class FriendManagementSearchActivity extends VingListActivity implements View.OnClickListener, OnWallRefreshListener{
	/* Member variables */

	// Constants
	public static final String SEARCH_FRIENDS_STRING = "com.alvirio.android.app.SaveNewVing.searchFriendsIncoming";

	// Member variables
	private static final String TAG = "FriendManagementSearchActivity";
	
	/**
	 * The activity itself, kept so the inner AsyncTask classes can read the session cookie for
	 * their ApiWorker.
	 */
	private Context context;
	
	// UI elements
	private TextView mAppName;
	private ListView friendsSearchView;
	private LinearLayout searchRequestsContainer;
	private LinearLayout searchNoResultsContainer;
	private EditText searchFriendsText;
	private ImageButton searchFriendsButton;
	private ImageButton sharingButton;
	private ProgressBar loadingProgress;

	// Internal variables
	private boolean showHomeUp = true;
    private String incomingSearchText;
    
	/**
	 * Screen metrics read from GlobalState in onCreate and passed to FriendListSearchAdapter each
	 * time a result list is built.
	 */
	private float screenDensity;
	private int screenSize;
    
    
        
    /* OnCreate */

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		context= FriendManagementSearchActivity.this;
		
		setContentView(R.layout.friend_management_search);

		friendsSearchView = (ListView)findViewById(R.id.friendsSearchView);		
		searchRequestsContainer = (LinearLayout)findViewById(R.id.searchRequestsContainer);		
		searchNoResultsContainer = (LinearLayout)findViewById(R.id.searchNoResultsContainer);		
		searchFriendsText = (EditText)findViewById(R.id.searchFriendsText);
		searchFriendsButton = (ImageButton)findViewById(R.id.searchFriendsButton);
		loadingProgress = (ProgressBar)findViewById(R.id.loadingProgress);
		sharingButton = (ImageButton)findViewById(R.id.sharingButton);
				
		searchFriendsText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchFriendsButton.setOnClickListener(this);
		// The watcher is added before the incoming text is set further down, so that setText
		// already fires it and enables the search button when the prefilled text has three or more
		// characters.
		searchFriendsText.addTextChangedListener(searchTextWatcher);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(showHomeUp);
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setIcon(R.drawable.ving_home_logo);

		// Accounting for Hackishness of Platform IDs
		int actionbarHeaderID = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		// getIdentifier returns 0 when the platform has no action_bar_title id, as on releases
		// without a native action bar; the title view then comes from ActionBarSherlock's own
		// layout.
		if(actionbarHeaderID == 0) {
			actionbarHeaderID = R.id.abs__action_bar_title;
		}

		mAppName = (TextView)findViewById(actionbarHeaderID);
		Typeface segoeprint = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
		mAppName.setTypeface(segoeprint);

		searchNoResultsContainer.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
		
		sharingButton.setImageResource(R.drawable.ic_social_share);
		sharingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
		searchFriendsButton.setImageResource(R.drawable.ic_action_search);
		searchFriendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
		// Starts disabled; searchTextWatcher turns it on once the box holds more than two
		// characters, and loadFriendSearchResults turns it back on after a search.
		searchFriendsButton.setEnabled(false);
		
		sharingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareIt();
			}
		});

		// Get search text buffer
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; a missing key gives null here, which leaves the
		// box empty.
		incomingSearchText = extras.getString(SEARCH_FRIENDS_STRING);
		searchFriendsText.setText(incomingSearchText);
		
		GlobalState gs = (GlobalState) this.getApplication();
		screenSize = gs.getscreenSize();
		screenDensity = gs.getscreenDensity();
	}

	
	
	
	
	
    /* Resume */
    
	public void onResume(){
		super.onResume();

		searchFriendsText.setVisibility(View.VISIBLE);
		// Three or more characters start a search, so "ann" searches while "an" shows the
		// no-results panel instead. The else condition is the exact complement, so one of the two
		// branches always runs.
		if(searchFriendsText.getText().toString().length() > 2) {
			loadingProgress.setVisibility(View.VISIBLE);
			searchRequestsContainer.setVisibility(View.VISIBLE);
			searchNoResultsContainer.setVisibility(View.GONE);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared serial
			// queue, so the thread pool is named to let this search run beside other tasks;
			// earlier releases already used a pool for execute.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				new AsyncFriendSearch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchFriendsText.getText().toString());
			}
			else{
				new AsyncFriendSearch().execute(searchFriendsText.getText().toString());
			}
		} else if(searchFriendsText.getText().toString().length() < 3) {
			searchRequestsContainer.setVisibility(View.GONE);
			searchNoResultsContainer.setVisibility(View.VISIBLE);
		}
	}

	
	
	
	
	
	/* Internal focus methods */

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
    	int itemId = item.getItemId();
    	// CLEAR_TOP closes the activities above an existing VingHomeActivity in the task instead
    	// of stacking a new copy on top.
    	if (itemId == android.R.id.home) {
    		Intent i = new Intent(this, VingHomeActivity.class);
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(i);
    	}
    	else if (itemId == R.id.profile) {
    		startActivity(new Intent(this, UserManagementActivity.class));
    	}
        else if(itemId == R.id.settings) {
        	startActivity(new Intent(this, VingAppPreferencesActivity.class));
        }
        else if(itemId == R.id.about) {
			showAboutDialog();
        }
        else if(itemId == R.id.logout) {
        	VingApp.logOut(this);
            sendToLogInQuit();
        }else if(itemId == R.id.menu_record) {
			// Creates an Intent to open the capture view
			item.setEnabled(false);
			beginCaptureActivity();
		} else if (itemId == R.id.menu_vingers){
			Intent intent = new Intent(this, FriendManagementActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Finishing removes this search screen, so Back does not return to it.
			finish();
		} else if (itemId == R.id.menu_vingers_add){
			Intent intentAdd = new Intent(this, FriendManagementAddActivity.class);
			intentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentAdd);
			finish();
		} else if(itemId == R.id.menu_refresh) {
			// Refresh hides the old list and searches again only for three or more characters;
			// shorter text leaves the screen unchanged, yet the item still counts as handled.
			if(searchFriendsText.getText().length() > 2) {
				searchRequestsContainer.setVisibility(View.VISIBLE);
				searchNoResultsContainer.setVisibility(View.GONE);
				friendsSearchView.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					new AsyncFriendSearch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchFriendsText.getText().toString());
				} else {
					new AsyncFriendSearch().execute(searchFriendsText.getText().toString());
				}
				// Swaps the refresh icon for a progress view while the search runs.
				item.setActionView(R.layout.indeterminate_progress_action);
			}  
        } else {
        	handled = false;
        }

		return handled;
    }

	
	
	
	
	
	/* Click listeners */
	
    public void onClick(View v) {
    	int id = v.getId();
    	
    	// Besides the search button, this listener receives clicks from rows of the result list,
    	// because loadFriendSearchResults registers the activity with the adapter; each row view
    	// carries its VingUser as the view tag.
    	if(id == R.id.searchFriendsButton) {
    		if(searchFriendsText.getText().length() > 2) {
    			// Stays disabled until loadFriendSearchResults enables it again, so repeated taps
    			// cannot queue duplicate searches.
    			searchFriendsButton.setEnabled(false);
    			searchRequestsContainer.setVisibility(View.VISIBLE);
    			loadingProgress.setVisibility(View.VISIBLE);
    			searchNoResultsContainer.setVisibility(View.GONE);
    			friendsSearchView.setVisibility(View.GONE);
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        			new AsyncFriendSearch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchFriendsText.getText().toString());
        		}
        		else{
        			new AsyncFriendSearch().execute(searchFriendsText.getText().toString());
        		}
        	}
    	}
    	else if(id == R.id.requestFriendButton) {
    		// Disabling the pressed row button stops a second request for the same user; it stays
    		// disabled even when requestFriend only reports an existing friend.
    		v.setEnabled(false);

    		VingUser user = (VingUser)v.getTag();
    		requestFriend(user);
    	}
    	else if(id == R.id.vingUsernameText) {
    		VingUser tempUser =(VingUser) v.getTag();
    		viewHomeUser(tempUser);
        }
    	else if(id == R.id.profilePicImage){
    		VingUser tempUser =(VingUser) v.getTag();
    		viewHomeUser(tempUser);
        }
    }

    /**
     * Opens VingHomeUserActivity for the clicked user by setting its static vingCurrentUserID
     * before starting it. The clicked user's ID is compared with the first profile in the cached
     * wall; on a match the ID comes from getVingUserIDFriendRequest, otherwise from getVingUserID.
     */
    private void viewHomeUser(VingUser vingUser) {
		VingWall currentWall = VingApp.getWall();
		VingUser user = currentWall.profile.get(0);
		// check if the ID of the current user is the same as the view
		if(vingUser.getVingUserID() == user.getVingUserID()){
			VingHomeUserActivity.vingCurrentUserID = vingUser.getVingUserIDFriendRequest();
		} else {
			VingHomeUserActivity.vingCurrentUserID = vingUser.getVingUserID();
		}
        Intent intent = new Intent(this, VingHomeUserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Users already marked as friends get a toast and no network call; anyone else gets a request
     * sent in the background by AsyncRequestFriend.
     */
    private void requestFriend(VingUser user) {
    	if(user.isFriend()) {
    		showMessage(String.format("%1s is already a friend.", user.getUsername()));
		}
		else {
			// Send friend request
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				new AsyncRequestFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
			}
			else{
				new AsyncRequestFriend().execute(user);
			}
		}
    }
    
    
    
    private void showMessage(String message) {
    	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    
    
    
    
    /* Final callback methods */

    // Private class for posting new friend requests
    private class AsyncRequestFriend extends AsyncTask<VingUser, Void, Void>
    {
    	/**
    	 * Stored in doInBackground so onPostExecute, which runs later on the main thread, can name
    	 * the user in its toast.
    	 */
    	VingUser user;
    	
    	/**
    	 * Runs on a worker thread; the server's reply is not read, so onPostExecute always shows
    	 * the sent message.
    	 */
    	protected Void doInBackground(VingUser...params) {
    		user = params[0];
    		
    		ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			api.requestVingFriend(user.getVingUserID());
    		
    		return null;
    	}

    	protected void onPostExecute( Void result) {
    		// Friend addition is done
    		
    		refreshData();
    		
    		searchRequestsContainer.setVisibility(View.GONE);
    		
			showMessage(String.format("Your Vinger request has been sent to %1s",user.getUsername()));
    	}
    }

	// Private class for searching through usernames of friends
    public class AsyncFriendSearch extends AsyncTask<String, Void, VingFriendSearch> {
    	/**
    	 * Searches for params[0], the text captured when the task was started, not the box's
    	 * contents when the reply arrives.
    	 */
    	protected VingFriendSearch doInBackground(String...params) {

    		ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
    		// A null result from here reaches loadFriendSearchResults and is taken there as a lost
    		// session.
    		return api.searchForVingUser(params[0]);
    	}

    	protected void onPostExecute( VingFriendSearch results) {

    		// Loading of search results is done

    		loadFriendSearchResults(results);
    	}
    }
    
    
    
    
    
    /**
     * Picks one of three outcomes: null results run sendToLogIn; results without a friendSearch
     * list show the no-results panel; anything else builds a new adapter for the list and shows
     * it. The search button is enabled again in every case, ending the lock that onClick sets.
     */
    private void loadFriendSearchResults(VingFriendSearch results) {
    	if(results == null) {
    		sendToLogIn();
    	} else if (results.friendSearch == null && results != null){
    		loadingProgress.setVisibility(View.GONE);
    		searchNoResultsContainer.setVisibility(View.VISIBLE);
    		searchRequestsContainer.setVisibility(View.GONE);
    	} else {
    		if (results != null){
    			// Make sure any loading icons are hidden
    			loadingProgress.setVisibility(View.GONE);
    			FriendListSearchAdapter adapterSearch = new FriendListSearchAdapter(this, results.friendSearch, screenDensity, screenSize,null);
    			// Request and username clicks in each row come back to onClick in this activity.
    			adapterSearch.setOnAcceptClickListener(this);
    			adapterSearch.setOnUsernameClicked(this);
    			friendsSearchView.setAdapter(adapterSearch);

    			friendsSearchView.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	searchFriendsButton.setEnabled(true);
	}

    
    @Override
    public void onWallRefreshComplete(VingWall wall){
		// A missing wall or missing wall.vings is taken as a lost session, and no search runs.
		if(wall == null || wall.vings == null) {
			sendToLogIn();
			return;
		} 

		// After a good refresh the current box text is searched again, even when it is shorter
		// than three characters.
		searchRequestsContainer.setVisibility(View.VISIBLE);
		searchNoResultsContainer.setVisibility(View.GONE);
		friendsSearchView.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.VISIBLE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new AsyncFriendSearch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchFriendsText.getText().toString());
		}
		else{
			new AsyncFriendSearch().execute(searchFriendsText.getText().toString());
		}
    }


	/*
	 * Called when first login completes
	 */
	@Override
	public void onLoginListenerComplete(LoginResponse loginresponse){
		// The superclass sees the login response first; then a null response opens the
		// invalid-login screen and any other response reruns the search with the current text.
		super.onLoginListenerComplete(loginresponse);
		if (loginresponse == null) {
			sendToLogInInvalid();
		} else {
			searchRequestsContainer.setVisibility(View.VISIBLE);
			searchNoResultsContainer.setVisibility(View.GONE);
			friendsSearchView.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				new AsyncFriendSearch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchFriendsText.getText().toString());
			}
			else{
				new AsyncFriendSearch().execute(searchFriendsText.getText().toString());
			}
		}
	};
    
    /**
     * Keeps the search button enabled only while the box holds more than two characters: typing
     * "jo" leaves it off, "joe" turns it on. It reads the field's whole text rather than the
     * changed range.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
    	public void onTextChanged(CharSequence s, int start, int before, int count) {
    		searchFriendsButton.setEnabled(searchFriendsText.getText().length() > 2);
    	}
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	public void afterTextChanged(Editable s) {}
    };

}

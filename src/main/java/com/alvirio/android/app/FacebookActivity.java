/*
 * Signs the user in to Facebook, sends their Facebook ID to the app's server, then sends the IDs
 * of their Facebook friends and lists the matching users it gets back. setConnection opens or
 * reuses a Facebook session and leads to getUserID. A "me" request there feeds AsyncSendFBID. On
 * success that calls getFriendsID, whose "me/friends" request feeds AsyncSendFBFriendsID and then
 * loadFriendSearchResults. setConnection also stores mContext, which every background task uses to
 * fetch the session cookie. Four views are toggled together between a loading state, a result list
 * and a no-results panel with a share button.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.alvirio.android.R;
import com.alvirio.android.adapters.FriendListSearchAdapter;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingFriendSearch;
import com.alvirio.android.data.VingUser;
import com.alvirio.android.data.VingWall;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends VingListActivity implements View.OnClickListener {

	/**
	 * Passed to the action bar to show the home-as-up affordance.
	 */
	private boolean showHomeUp = true;
	
	public static final String TAG = "FACEBOOK";
	
    private ProgressBar loadingProgress;
    private float screenDensity;
    private int screenSize;
 
    ListView friendsSearchView;
    LinearLayout searchRequestsContainer;
    LinearLayout searchNoResultsContainer;
    private ImageButton sharingButton;
    private Context mContext;
    private int nullCounter;
	private TextView mAppName;
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Status callback given to openForRead; it only logs the session.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state,
	            Exception exception) {
	        Log.d(TAG, "session response: " + session.toString());
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook);

		// Logs the Base64 form of the SHA digest of each certificate the package is signed with;
		// if either lookup fails, setup carries on without logging.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("TAG", "Hash ==> " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
				}
			} catch (PackageManager.NameNotFoundException e) {} 
				catch (NoSuchAlgorithmException e) {}
		
		// Must run before any background task starts, because it sets mContext, from which those
		// tasks read the session cookie.
		setConnection();
	    friendsSearchView = (ListView) findViewById(R.id.friendsSearchView);
	    searchRequestsContainer = (LinearLayout) findViewById(R.id.searchRequestsContainer);
	    searchNoResultsContainer = (LinearLayout) findViewById(R.id.searchNoResultsContainer);
	    loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
		sharingButton = (ImageButton) findViewById(R.id.sharingButton);

		ActionBar ab = getSupportActionBar();
		
		ab.setDisplayHomeAsUpEnabled(showHomeUp);
		
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));

		ab.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));

		ab.setIcon(R.drawable.ving_home_logo);

		// getIdentifier returns 0 when the platform has no action bar title view, in which case
		// ActionBarSherlock's own title view is used so the custom font can still be applied.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title",
				"id", "android");
		titleId = titleId == 0 ? R.id.abs__action_bar_title : titleId;
		mAppName = (TextView) findViewById(titleId);
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/segoeprint.ttf");
		mAppName.setTypeface(face);

		sharingButton.setImageResource(R.drawable.ic_social_share);
		sharingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));


	    // Starts in the loading state; the friend list or the no-results panel replaces it once
	    // the Facebook and server calls finish.
	    searchRequestsContainer.setVisibility(View.VISIBLE);
	    loadingProgress.setVisibility(View.VISIBLE);
	    friendsSearchView.setVisibility(View.GONE);
	    searchNoResultsContainer.setVisibility(View.GONE);
		sharingButton.setVisibility(View.GONE);

		GlobalState gs = ((GlobalState) getApplication());
        screenSize = gs.getscreenSize();
        screenDensity = gs.getscreenDensity();

		// The share button is made visible only in the no-results and failed-login states.
		sharingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
					shareIt();
			}
		});
			
	}
	
	@Override
    public void onResume() {
	    super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent(this, VingHomeActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			return true;
		case R.id.profile:
			startActivity(new Intent(this, 
					UserManagementActivity.class));
			return true;
		case R.id.settings:
			startActivity(new Intent(this, 
					VingAppPreferencesActivity.class));
			return true;
		case R.id.about:
			showAboutDialog();
			return true;

        case R.id.logout:
        		VingApp.logOut(this);
        		sendToLogInQuit();
            return true;
            
		case R.id.menu_record: {
			// Prevent capture button double clicks
			item.setEnabled(false);
			beginCaptureActivity();
    		return true;
			}

		case R.id.menu_vingers: {
			Intent intent = new Intent(this, FriendManagementActivity.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// These two menu targets also close this screen, so Back does not return here.
			finish();
		    
		    return true;
			}

		case R.id.menu_vingers_add: {
	
			Intent intentAdd = new Intent(this, FriendManagementAddActivity.class);
		    intentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentAdd);
			finish();
			return true;
		}
		case R.id.menu_refresh: {
			
			// Restarts the friend lookup and puts the screen back into its loading state, with a
			// spinner as the menu item's view.
			getFriendsID();
			searchRequestsContainer.setVisibility(View.VISIBLE);
		    searchNoResultsContainer.setVisibility(View.GONE);
			sharingButton.setVisibility(View.GONE);
		    friendsSearchView.setVisibility(View.GONE);
		    loadingProgress.setVisibility(View.VISIBLE);			

            item.setActionView(R.layout.indeterminate_progress_action);
			return true;	
		}
		default:
			return false;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addFriendButton:
			// Disabled so further taps cannot send a second add request for the same user.
			v.setEnabled(false);
			addFriend((VingUser) v.getTag());
			break;
		case R.id.vingUsernameText:
			viewHomeUser((VingUser) v.getTag());
			break;
	    default:
	        break;
		}
	}
	
	private void viewHomeUser(VingUser vingUser) {
				
		// The first profile on the cached wall is the signed-in user; tapping one's own entry
		// opens the user held in getVingUserIDFriendRequest instead, and the chosen ID reaches
		// VingHomeUserActivity through its static field.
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

	private void addFriend(VingUser user) {
	    if (user.isFriend())
	    	showMessage(String.format("%1s is already a friend.", user.getUsername()));
	    else {
	        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
	        // executor is used to let this task run alongside others.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	new AsyncAddFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
	        } else {
	        	new AsyncAddFriend().execute(user);
	        }
	    }
	}
	
	private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();		
	}
	
	private class AsyncAddFriend extends AsyncTask<VingUser, Void, Void> {
		private VingUser user;
		
		@Override
	    protected Void doInBackground(VingUser... params) {
	        // Kept in a field so onPostExecute can name the user in its message.
	        user = params[0];
	        final ApiWorker api = new ApiWorker(VingApp
				.getSessionCookie(mContext));
	        api.addVingFriend(user.getVingUserID());	    
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void arg) {
	    	searchRequestsContainer.setVisibility(View.VISIBLE);
	    	searchNoResultsContainer.setVisibility(View.GONE);
		    sharingButton.setVisibility(View.GONE);
	    	friendsSearchView.setVisibility(View.GONE);
	        loadingProgress.setVisibility(View.VISIBLE);
	        // After the add, the screen returns to loading and refreshData reloads data, which
	        // leads back through onWallRefreshComplete to a fresh friend lookup.
	        refreshData();
			showMessage(String.format("%1s is now one of your Vingers", user.getUsername()));      
	    }
	}

	/**
	 * A null result sends the user to log in, a result with no friendSearch list shows the
	 * no-results panel with the share button, and otherwise a new adapter lists the matches with
	 * this activity handling add and name clicks.
	 */
	private void loadFriendSearchResults(VingFriendSearch results) {
		
		if (results == null) {
			sendToLogIn();

		} else if (results.friendSearch == null && results != null) {
	        loadingProgress.setVisibility(View.GONE);
	        searchNoResultsContainer.setVisibility(View.VISIBLE);
			sharingButton.setVisibility(View.VISIBLE);
	    	searchRequestsContainer.setVisibility(View.GONE);
	    	
		} else if (results != null) {

	        loadingProgress.setVisibility(View.GONE);

	        FriendListSearchAdapter adapterSearch = new FriendListSearchAdapter(this, results.friendSearch, screenDensity, 
	        		screenSize, null);
            
	        adapterSearch.setOnAcceptClickListener(this);
	        adapterSearch.setOnUsernameClicked(this);
	        friendsSearchView.setAdapter(adapterSearch);
	        friendsSearchView.setVisibility(View.VISIBLE);
	
	    }
	}

	@Override
	public void onWallRefreshComplete(VingWall wall) {
		
		// A missing wall or vings list sends the user back to log in; otherwise the friend lookup
		// starts again.
		if (wall == null || wall.vings == null) {
			sendToLogIn();
			return;
		}
		getFriendsID();
		searchRequestsContainer.setVisibility(View.VISIBLE);
	    searchNoResultsContainer.setVisibility(View.GONE);
	    sharingButton.setVisibility(View.GONE);
	    friendsSearchView.setVisibility(View.GONE);
	    loadingProgress.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void onLoginListenerComplete(LoginResponse loginresponse) {
		super.onLoginListenerComplete(loginresponse);
		
		// After a successful login the whole chain restarts from getUserID, which re-sends the
		// Facebook ID before the friend lookup.
		if (loginresponse == null) {
			sendToLogInInvalid();						
		} else {
			getUserID(); 
		    searchRequestsContainer.setVisibility(View.VISIBLE);
		    searchNoResultsContainer.setVisibility(View.GONE);
		    sharingButton.setVisibility(View.GONE);
		    friendsSearchView.setVisibility(View.GONE);
		    loadingProgress.setVisibility(View.VISIBLE);
			
		}
	
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
	/**
	 * Reuses the active Facebook session or creates one with a status callback: OPENED starts
	 * getUserID, CLOSED_LOGIN_FAILED clears the session and shows the no-results panel, and CLOSED
	 * closes it and clears the active session.
	 */
	public void setConnection()
	{
		mContext = this;
		Session session = Session.getActiveSession();
		if (session == null) {
		    session = new Session(this);
		    Session.setActiveSession(session);
		    session.addCallback(new Session.StatusCallback() {
		         @Override
		        public void call(Session session, SessionState state, Exception exception) {
		            Log.d(TAG, "Session Was Null, Checking Status");
		            if (state == SessionState.OPENED) {
		                Log.d(TAG, "Session Opened");
		                getUserID();
		            } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
		                Log.d(TAG, "Session OPENED_TOKEN_UPDATED");		                
		            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
		                session.closeAndClearTokenInformation();
		                Session.setActiveSession(null);	
		                loadingProgress.setVisibility(View.GONE);
		    	        searchNoResultsContainer.setVisibility(View.VISIBLE);
		    			sharingButton.setVisibility(View.VISIBLE);
		    	    	searchRequestsContainer.setVisibility(View.GONE);
		    	    	Log.d(TAG, "Session CLOSED_LOGIN_FAILED");		    	    			
		            } else if (state == SessionState.CLOSED) {
		                session.close();
		                Session.setActiveSession(null);	
		                Log.d(TAG, "Session CLOSED");
		            }
		        }
		    });
		    		    
		} else {
			Log.d(TAG, "Session Not Null");
			// With an existing session getUserID is called at once, before the session is checked
			// or opened below.
			getUserID();
		}
		// Whether the session is new or reused, it is opened for reading only when it is not open
		// yet; only the logging callback is attached to that open request.
		if (!session.isOpened()) {
		    session.openForRead(new Session.OpenRequest(this)
	            .setCallback(callback)
	            .setPermissions(null));

			Log.d(TAG, "Session PermissionsB" + session.getPermissions());
		} 
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Hands the result of the Facebook login screen to the active session so it can finish
	    // opening.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		Log.d(TAG, "Active Session: " + Session.getActiveSession());
	}
	
	/*
	 * Requests the user's Facebook ID and sends it to the server
	 */
	public void getUserID()
	{
		
		Request.Callback callback = new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG,"response: " + response.toString());
                // On a Graph API error the user is told to press the Facebook button again and
                // this screen closes.
                if (response.getError() != null) {
                    Log.d(TAG, "Facebook returned error");
					showMessage("Press the Facebook button again");
                    finish();
                } else {
	
					GraphObject go = response.getGraphObject();
					JSONObject jso = go.getInnerJSONObject();
					try {
						// The "id" field of the "me" response is the user's Facebook ID; a
						// response without it is logged and the chain stops there.
						String fbID = jso.getString("id");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					        new AsyncSendFBID().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fbID);
						} else {
					        new AsyncSendFBID().execute(fbID);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
			}
		    class AsyncSendFBID extends AsyncTask<String, Void, Boolean>{

		        @Override
		        protected Boolean doInBackground(String... params) {
	
		    		final ApiWorker api = new ApiWorker(VingApp
		    				.getSessionCookie(mContext));
		    		return api.updateFacebookID(params[0]);

		        }

		        @Override
		        protected void onPostExecute(Boolean result) {
		            // A false result from the server sends the user to log in; true moves on to
		            // the friend lookup.
		            if(!result){
		            	sendToLogIn();
		            }
		            else {
		        		getFriendsID();		           
		            }
		        }
			}

		};

		Request request = new Request(Session.getActiveSession(), "me", null, 
				HttpMethod.GET, 
				callback);


		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	
	/*
	 * Requests the user's Facebook friends and sends their IDs to the server
	 */
	public void getFriendsID()
	{
		// With no active session, setConnection opens one, and the chain comes back here through
		// getUserID.
		final Session session = Session.getActiveSession();
		
		if (session == null) {
			setConnection();
		} else {
			Request.Callback callback = new Request.Callback() {
				
				@Override
				public void onCompleted(Response response) {
					Log.d(TAG,"IDRequestONComplete");
					GraphObject go = response.getGraphObject();
					JSONObject jso = go.getInnerJSONObject();
					// Reduces each friend to its ID alone; for example, data of
					// [{"id":"1","name":"A"},{"id":"2","name":"B"}] becomes
					// [{"id":"1"},{"id":"2"}], and an empty list is sent as [].
					String fbID="";
					JSONArray arr;
					try {
						arr = jso.getJSONArray("data");
						if (arr.toString() != null) {
							JSONArray jsoA = new JSONArray();
									
							for (int i = 0; i < arr.length(); i++) {
								
								fbID = arr.getJSONObject(i).getString("id");
								JSONObject jObjectData = new JSONObject();
								jObjectData.put("id", fbID);
								jsoA.put(jObjectData);
								
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						        new AsyncSendFBFriendsID().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsoA.toString());
							} else {
						        new AsyncSendFBFriendsID().execute(jsoA.toString());
							}
						} else	{
							loadFriendSearchResults(null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
			    class AsyncSendFBFriendsID extends AsyncTask<String, Void, VingFriendSearch>{

			        @Override
			        protected VingFriendSearch doInBackground(String... params) {
			    		final ApiWorker api = new ApiWorker(VingApp
			    				.getSessionCookie(mContext));
			    		// The server answers with the matching app users, which onPostExecute
			    		// passes on for display; a null answer leads to the login screen.
			    		return api.SendFacebookFriendID(params[0]);


			        }

			        @Override
			        protected void onPostExecute(VingFriendSearch results) {
			        	loadFriendSearchResults(results);			              
			        }
				}
			};
	
			Request request = new Request(session, "me/friends", null, 
					HttpMethod.GET, 
					callback);
	
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
	
		}
	}

}

/*
 * Shows the notification settings screen, keeps the interval list's summary in step with the
 * stored value, and syncs push registration with the server when the user leaves by back or home.
 * The change listener marks that something changed. changePreferences then registers with GCM,
 * sends the notification parameters through AsyncUpdateNotificationParameters, or unregisters and
 * clears the id on the server through AsyncUnsetRegistration. A failed update starts a login from
 * stored credentials, and a successful login runs the update once more. getPrefs, regId and the
 * change flag are shared by the listener, the tasks and the login callback.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.alvirio.android.R;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingUser;

public class VingAppPreferencesActivity extends SherlockPreferenceActivity implements OnLoginListener {

	private static final String TAG = "VingPreferencesActivity";

	/**
	 * Read in changePreferences and reused by onLoginListenerComplete, so the retry sends the same
	 * id as the failed update.
	 */
	private String regId;
	private Context context;
	private boolean showHomeUp = true;
	private ListPreference mListPreference;
	private SharedPreferences getPrefs;
	/**
	 * Set to 1 by the change listener for any key; changePreferences only uploads parameters when
	 * it is 1.
	 */
	private int preferencesChange = 0;
	private TextView mAppName;

	public static final String KEY_LIST_PREFERENCE = "notification_interval";
	public static final String NOTIFICATIONS_ENABLED_PREFERENCE = "com.alvirio.android.pref.notifications_enabled";
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
	 * unreferenced listener could be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	/** Set once the update has been retried after a login, so a second failure stops there. */
	private boolean updateRetried;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context =   this;
		addPreferencesFromResource(R.xml.preferences);

		// findPreference only works after addPreferencesFromResource has built the screen.
		mListPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_LIST_PREFERENCE);
		
		
		final ActionBar ab = getSupportActionBar();

		ab.setDisplayHomeAsUpEnabled(showHomeUp);
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setIcon(R.drawable.ving_home_logo);

		
		
		//Action Bar Font Changer
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		// getIdentifier returns 0 when the platform has no native action bar title, so the
		// ActionBarSherlock title view is used instead.
		if (titleId == 0) {
		    titleId = R.id.abs__action_bar_title;
		}
		mAppName = (TextView) findViewById(titleId);        
		Typeface face = Typeface.createFromAsset(getAssets(),"fonts/segoeprint.ttf"); 
		mAppName.setTypeface(face);

		
		getPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String intervalTranslation;
		// The default "0" makes the summary read "instantly." when no interval has been stored
		// yet.
		intervalTranslation = getInterval(getPrefs.getString(KEY_LIST_PREFERENCE, "0"));
		mListPreference.setSummary("AlviRio will receive alerts " + intervalTranslation);

		listener = new SharedPreferences.OnSharedPreferenceChangeListener () {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

				preferencesChange = 1;
				Log.i(TAG, "started registration ");

				if(key.equals(KEY_LIST_PREFERENCE))
				{
					String intervalTranslation;
					// A missing value reads as "", which getInterval maps to "every 4 hours.".
					intervalTranslation = getInterval(getPrefs.getString(key, ""));
					mListPreference.setSummary("AlviRio will receive alerts " + intervalTranslation);

				}
			}
		};
		getPrefs.registerOnSharedPreferenceChangeListener(listener);

		// With readAgain false, the XML defaults are written only if they have never been applied.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
	}

	/**
	 * Maps a stored interval in minutes to summary text: "30" gives "every 30 minutes." and "120"
	 * gives "every 2 hours.". Any value outside "0", "30", "60" and "120", including "", falls
	 * through to "every 4 hours.".
	 */
	private String getInterval(String interval)
	{

		String returnInterval = "" ;
		Log.d("info", "interval " + interval );

		if (interval.equals("0"))
			returnInterval = "instantly.";
		else
			if (interval.equals("30"))
				returnInterval = "every 30 minutes.";
			else
				if (interval.equals("60"))
					returnInterval = "every 1 hour.";
				else
					if (interval.equals("120"))
						returnInterval = "every 2 hours.";
					else
						returnInterval = "every 4 hours.";



		Log.d("info", "returnInterval " + returnInterval );
		return returnInterval;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Syncs settings before going home; CLEAR_TOP brings back an existing home instance
			// rather than stacking a new one.
			changePreferences();
			Intent intent = new Intent(this, VingHomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true; 
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		changePreferences();


		finish();

	}

	@Override
	public void onStop() {
		super.onStop();

	}
	/**
	 * Reads the enable switch and the current GCM id, then registers, uploads parameters or
	 * unregisters. An upload only happens when an id exists and a preference changed on this
	 * screen.
	 */
	protected void changePreferences() {
		boolean enableRegistration;

		enableRegistration = getPrefs.getBoolean("enable_notifications", false);

		regId = GCMRegistrar.getRegistrationId(this);

		if (enableRegistration)
		{
			// An empty id means the device is not registered yet; registration completes
			// asynchronously, so no parameters are sent in this pass.
			if(regId.equals("")) {
				Log.i(TAG, "started registration ");
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

			} else {

				Log.i(TAG, "registration id =====  " + regId);

				if (preferencesChange == 1) {
					// From Honeycomb on, plain execute runs tasks serially, so the thread pool
					// executor is used to run this one in parallel.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						new AsyncUpdateNotificationParameters().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regId);
					}
					else {
						new AsyncUpdateNotificationParameters().execute(regId);
					}


				}
			}

		}
		else if (!enableRegistration)
		{
			if (GCMRegistrar.isRegistered(this)) {
				// regId was read before unregistering, so the server is still told which id to
				// drop.
				GCMRegistrar.unregister(this);
			    // here we must unregister
			    
                      if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                    	  new AsyncUnsetRegistration().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regId);
                    	 
                      }else{
                    	  new AsyncUnsetRegistration().execute(regId);
                      } 
				Log.d("info","unregistereddd....."+GCMRegistrar.getRegistrationId(this));
			}
		}


	}
	/**
	 * With a stored email and hash, a silent login runs and reports back to
	 * onLoginListenerComplete; otherwise sign-in opens directly.
	 */
	protected void sendToLogIn()
	{
		Log.d(TAG, "Send to Login");

		String email = AppPrefs.getPreferences(getBaseContext()).getString("email", "");
		String hash = AppPrefs.getPreferences(getBaseContext()).getString("hash", "");

		if (!email.isEmpty() && !hash.isEmpty()) {
			VingApp.loginUser(this, this, true);
		}
		else
		{
			sendToLogInInvalid();
		}
	}
	protected void sendToLogInInvalid()
	{

		Intent i = new Intent(getBaseContext(), SignInActivity.class);
		// These static flags are set before the start so SignInActivity reads them when it opens.
		SignInActivity.moveToBack = false;
		SignInActivity.loginResponseAttempt = 1;
		startActivity(i);
	}

	/**
	 * Result of the login started by sendToLogIn. On success the parameter update is retried once
	 * with the current regId; on failure sign-in opens.
	 */
	@Override
	public void onLoginListenerComplete(LoginResponse loginResponse) {
		Log.e(TAG,"loginresponse " + loginResponse.isSuccess());
		if (loginResponse.isSuccess()) {
			// Set before the rerun so that if the update fails again, onPostExecute does not start
			// another login.
			updateRetried = true;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new AsyncUpdateNotificationParameters().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regId);
			}
			else {
				new AsyncUpdateNotificationParameters().execute(regId);
			}
		}
		else
			sendToLogInInvalid();

	}
	public class AsyncUnsetRegistration extends AsyncTask<String, Void, Void> {


		@Override
		protected Void doInBackground(String... params) {

			ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			// Takes the user id from the first profile entry, so the wall must already be loaded.
			VingUser me = VingApp.getWall().profile.get(0);

			int vingCurrentUserID = me.getVingUserID();

			api.unsetRegistrationID(params[0], vingCurrentUserID);
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {

		}



	}
	private class AsyncUpdateNotificationParameters extends AsyncTask<String, Void, Boolean> {


		@Override
		protected Boolean doInBackground(String... params) {
			String notificationInterval;
			boolean vingReplies, vingRepliesFriends, vingPrivate, friendRequests, friendConfirms;
			// Every notification setting is read at upload time, so the server gets the latest
			// values even if several changed.
			notificationInterval = getPrefs.getString("notification_interval", "0");
			vingReplies= getPrefs.getBoolean("notification_ving_backs", false);
			vingRepliesFriends = getPrefs.getBoolean("notification_ving_backs_friends", false);
			vingPrivate = getPrefs.getBoolean("notification_ving_private", false);
			friendRequests = getPrefs.getBoolean("notification_friend_requests", false);
			friendConfirms = getPrefs.getBoolean("notification_friend_confirms", false);

			ApiWorker api = new ApiWorker(VingApp.getSessionCookie(context));
			// The result goes to onPostExecute, where false starts the login path.
			return api.updateNotificationParameters(params[0], notificationInterval, vingReplies, vingRepliesFriends, vingPrivate, friendRequests, friendConfirms );
		}

		@Override
		protected void onPostExecute(final Boolean updateNotificationSuccess) {
			// A failed update starts a login on the main thread, and a successful login runs this
			// task once more.
			if (!updateNotificationSuccess && !updateRetried)
				sendToLogIn();
		}


	}
}

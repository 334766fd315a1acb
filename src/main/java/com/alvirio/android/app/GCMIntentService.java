/*
 * Receives push messaging callbacks from the GCM library and turns them into notifications and
 * server registration. onMessage passes the message, activitytoopen and parentvingid extras to
 * generateNotification, which builds a notification that opens the matching screen. onRegistered
 * reads the user's notification settings and sends them with the new registration ID to the
 * server. If that fails, sendToLogIn either logs in again with the stored email and hash or opens
 * the sign-in screen. A successful login arrives in onLoginListenerComplete, which resends the
 * registration from the fields onRegistered filled, so onRegistered must have run first in the
 * same instance.
 */
package com.alvirio.android.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.alvirio.android.R;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;

import org.apache.commons.lang3.math.NumberUtils;

public class GCMIntentService extends GCMBaseIntentService implements OnLoginListener{
	
	private final static String TAG = "GCMIntentService";
	
	/**
	 * Registration ID and notification settings saved by onRegistered so AsyncSendRegistration can
	 * resend the same values after a new login.
	 */
	String notificationInterval;
	boolean vingReplies;
	boolean vingRepliesFriends;
	boolean vingPrivate;
	boolean friendRequests;
	boolean friendConfirms;
	String registrationIdB;
	
   public GCMIntentService() {
        // Sender ID handed to the GCM base class for registering the device.
        super("YOUR_GCM_SENDER_ID");
        Log.d(TAG, "GCM passed");
    }
   
   /**
    * activitytoopen picks the title and the screen the notification opens. A missing or unknown
    * value posts nothing.
    */
   private static void generateNotification(Context context, String message, String activitytoopen, String parentvingid){
	   int icon = R.drawable.ving_home_logo_green;
	   long when = System.currentTimeMillis();
	    
	   NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	   Notification notification = new Notification(icon, message, when);
	    
	   // DEFAULT_ALL asks for the default sound, vibration and lights.
	   notification.defaults = Notification.DEFAULT_ALL;
	    
	   if ("ving_back".equals(activitytoopen)){
		   
		String title = context.getString(R.string.app_name) + ": Your Ving Blog";
		
		// A missing or non-numeric parentvingid gives 0, which opens the wall without a ving.
		int parentvingidint = NumberUtils.toInt(parentvingid);
		Log.i(TAG, "parentvingidint = " + parentvingidint);
		
		Intent notificationIntent = new Intent(context, VingHomeActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only this branch sets EXTRA_PAGE_VIEW, to -1; the private and blog branches otherwise
		// build the same intent.
		notificationIntent.putExtra(VingHomeActivity.EXTRA_PAGE_VIEW,-1);
		notificationIntent.putExtra(VingHomeActivity.EXTRA_REFRESH,true);
		notificationIntent.putExtra(VingHomeActivity.EXTRA_PARENT_VING_ID,parentvingidint);
	        
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all wall
		// notifications but replaces its extras, so the newest parentvingid is the one delivered.
		PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
		notification.setLatestEventInfo(context, title, message, intent);
	        
	   } else if ("ving_private".equals(activitytoopen)){
		   
		String title = context.getString(R.string.app_name) + ": Ving Message";
		
		int parentvingidint = NumberUtils.toInt(parentvingid);
		Log.i(TAG, "parentvingidint = " + parentvingidint);
		
		Intent notificationIntent = new Intent(context, VingHomeActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra(VingHomeActivity.EXTRA_REFRESH,true);
		notificationIntent.putExtra(VingHomeActivity.EXTRA_PARENT_VING_ID,parentvingidint);
	        
		PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
		notification.setLatestEventInfo(context, title, message, intent);
	        
	   } else if ("ving_blog".equals(activitytoopen)){
		   
			String title = context.getString(R.string.app_name) + ": Ving Blog";
			
			int parentvingidint = NumberUtils.toInt(parentvingid);
			Log.i(TAG, "parentvingidint = " + parentvingidint);
			
			Intent notificationIntent = new Intent(context, VingHomeActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra(VingHomeActivity.EXTRA_REFRESH,true);
			notificationIntent.putExtra(VingHomeActivity.EXTRA_PARENT_VING_ID,parentvingidint);
		        
			PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        
			notification.setLatestEventInfo(context, title, message, intent);
	        
	   } else if ("friend_request".equals(activitytoopen)){
		   
		String title = context.getString(R.string.app_name) + ": Vinger Request";
		
		// The flag is set as soon as the push arrives, whether or not the user ever taps the
		// notification.
		FriendManagementAddActivity.refreshIndicator = true;
	   
		Intent notificationIntent = new Intent(context, FriendManagementAddActivity.class);
		// SINGLE_TOP with CLEAR_TOP brings an existing instance forward and hands it this intent
		// instead of creating a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent,0);
	        
		notification.setLatestEventInfo(context, title, message, intent);
        	   
	   } else if ("friend_confirm".equals(activitytoopen)){
		   
		String title = context.getString(R.string.app_name) + ": Vinger Request";
		
		FriendManagementActivity.refreshIndicator = true;
	   
		Intent notificationIntent = new Intent(context, FriendManagementActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent,0);
	        
		notification.setLatestEventInfo(context, title, message, intent);
        	   
	   } else if ("friend_add".equals(activitytoopen)){
		   
		String title = context.getString(R.string.app_name) + ": Vinger Add";
		
		FriendManagementActivity.refreshIndicator = true;
	   
		Intent notificationIntent = new Intent(context, FriendManagementActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent,0);
	        
		notification.setLatestEventInfo(context, title, message, intent);
        	   
	   } else {
		   // Leaves before notify, so nothing is posted.
		   return;
	   }
	   
	   Log.i(TAG,"Incoming Message = " + message);
	    
	   // AUTO_CANCEL removes the notification once it is tapped.
	   notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	   // Every notification uses id 0, so each new push replaces the one still showing instead of
	   // adding another.
	   nm.notify(0, notification);
    }



    /**
     * Method called on device pushNotification error.
     * */
	@Override
    protected void onError(Context context, String errorId) {
        Log.d(TAG, errorId, null);
        
        // Disable notifications
		SharedPreferences.Editor editor = AppPrefs.getPreferences(
				getBaseContext()).edit();
		// Removing the key rather than writing false leaves later readers with whatever default
		// they pass.
		editor.remove("enable_notifications");
		editor.commit();
    }

    /**
     * Method called on device pushNotification.
     * Issues a notification to inform the user that server has sent a message.
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.d("GCM","RECIEVED A MESSAGE");
    	generateNotification(context, intent.getStringExtra("message"), intent.getStringExtra("activitytoopen"), intent.getStringExtra("parentvingid"));
    }

    /**
     * Method called on Receiving a new pushNotification ID
     * */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        registrationIdB = registrationId;
        
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Settings missing from the default preferences fall back to an interval of "0" and every
        // notification type off.
        notificationInterval = getPrefs.getString("notification_interval", "0");
        vingReplies = getPrefs.getBoolean("notification_ving_backs", false);
        vingRepliesFriends = getPrefs.getBoolean("notification_ving_backs_friends", false);
        vingPrivate = getPrefs.getBoolean("notification_ving_private", false);
        friendRequests = getPrefs.getBoolean("notification_friend_requests", false);
        friendConfirms = getPrefs.getBoolean("notification_friend_confirms", false);

		// GCMBaseIntentService delivers this callback on its worker thread, so the blocking server
		// call can run inline here.
		ApiWorker api = new ApiWorker(VingApp.getSessionCookie(getBaseContext()));
		boolean registerIDSuccess = api.sendRegistrationID(registrationId, notificationInterval, vingReplies, vingRepliesFriends, vingPrivate, friendRequests, friendConfirms);
		// A rejected registration is treated as an expired session.
		if(registerIDSuccess == false){
			sendToLogIn();
		}	
    }
    
	/**
	 * Resends the registration from the instance fields; the string passed to execute is not read.
	 */
	public class AsyncSendRegistration extends AsyncTask<String, Void, Void> {
    	protected Void doInBackground(String...params) {
    		ApiWorker api = new ApiWorker(VingApp.getSessionCookie(getBaseContext()));
    		api.sendRegistrationID(registrationIdB, notificationInterval, vingReplies, vingRepliesFriends, vingPrivate, friendRequests, friendConfirms);
    		return null;
    	}
    	
    	protected void onPostExecute(Void result) {
    	}
    }

    /**
     * Method called on un-registering pushnotifications
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
    }
    
    protected void sendToLogIn() {
		Log.d(TAG,"Send to Login");
		SharedPreferences prefs = AppPrefs.getPreferences(getBaseContext());
		String email = prefs.getString("email", "");
		String hash = prefs.getString("hash", "");

		// If the settings saved in the preferences don't exist, log out
		if(email.isEmpty() || hash.isEmpty()){
			sendToLogInInvalid();
		}
		
		else {
			// This service is passed as the listener, so the login result comes back to
			// onLoginListenerComplete.
			VingApp.loginUser(getBaseContext(), this, true);
		}
	}
    
    protected void sendToLogInInvalid() {
		Intent i = new Intent(getBaseContext(), SignInActivity.class);
		// These static fields are set before startActivity so they are in place when the sign-in
		// screen opens.
		SignInActivity.moveToBack = false;
		SignInActivity.loginResponseAttempt = 1;
		// A service has no task of its own, so the sign-in screen starts in a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}


	/*
	 * For onLoginListenerComplete interface, resend the registration ID after a
	 * successful login.
	 */
	public void onLoginListenerComplete(LoginResponse loginResponse) {
		Log.e(TAG,"loginresponse " + loginResponse.isSuccess());
		
		// Success resends the saved registration in the background; failure opens the sign-in
		// screen.
		if(loginResponse.isSuccess() == true){
	        new AsyncSendRegistration().execute(registrationIdB);
		} else {
			sendToLogInInvalid();
		}
	};

}

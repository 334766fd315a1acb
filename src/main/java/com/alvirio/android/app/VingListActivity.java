/*
 * Base screen for the app's list views. On each resume it checks the saved email, the login state
 * and connectivity, and sends the user to sign-in or to the intro screen. It also offers shared
 * actions: sharing, the about dialog, opening pages in WebViewActivity, starting a capture and
 * refreshing walls. Navigation hands data to the next screen by setting static fields on that
 * screen's class, so those assignments must come before startActivity. The refresh and login
 * helpers register this activity as the listener, and its callbacks do nothing here.
 */
package com.alvirio.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alvirio.android.R;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingOtherUserWall;
import com.alvirio.android.data.VingPublicWall;
import com.alvirio.android.data.VingUser;
import com.alvirio.android.data.VingWall;
import com.alvirio.android.util.AppUtil;

public class VingListActivity extends
	SherlockActivity implements OnWallRefreshListener, OnPublicWallRefreshListener, 
		OnOtherUserWallRefreshListener, OnLoginListener
{

	/**
	 * Created on the thread that builds the activity, the UI thread, so Runnables posted from the
	 * menu run there.
	 */
	private final Handler handler = new Handler();
	protected static final int CAPTURE_VIDEO_REQUEST_CODE = 100;
	protected static final int SAVE_VING_REQUEST_CODE = 200;
	private static final String TAG = "VingListActivity";
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences prefs = AppPrefs.getPreferences(this.getBaseContext());
		// The empty default means no account has been saved on this device.
		String email = prefs.getString( "email", "" );
		
		//Update the existing menu bar
		this.invalidateOptionsMenu();

	    //Determine whether to send to log in or to the intro screen
		if ((!email.isEmpty() && !VingApp.isLoggedIn(this)) || !AppUtil.isOnline(this))
		{
			// Reached when a saved email exists but the session is gone, or whenever the device is
			// offline, whatever the login state.
			sendToLogIn();
		}
		else if (!VingApp.isLoggedIn(this))
		{
			// Reached only when online with no saved email and no session, for example on a first
			// launch; logged-in, online users stay on this screen.
			sendToIntro();
		}
    }
	
    /**
     * Hands a fixed subject and invitation text to the system chooser, so the user picks which app
     * sends it.
     */
    public void shareIt() {
    	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AlviRio Today!");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Join AlviRio to watch my video blogs & messages and reply with your own videos.  A Ving is a Video pING - so come and AlviRio!\n\n" +
											"Download on Google Play or the App Store and AlviRio!\n\n" +
											"https://play.google.com/store/apps/details?id=com.alvirio.android\n\n" +
											"https://itunes.apple.com/us/app/alvirio/idYOUR_APP_STORE_ID\n\n");
		startActivity(Intent.createChooser(shareIntent, "Share with..."));
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		
		final MenuItem refresh = menu.findItem(R.id.menu_refresh);
		
		// A tap clears the refresh item's action view half a second later; returning false leaves
		// the tap to the usual option-item handling, so any refresh work done there still runs.
		refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						refresh.setActionView(null);
					}
				}, 500);
				
				return false;
			}
		});
		
		return true;
	}
	
	
	/**
	 * Builds the about dialog from the current wall; with no wall loaded it closes the activity
	 * instead.
	 */
	protected void showAboutDialog()
	{
		if (VingApp.getWall() == null)
		{
			finish();
		}
		else
		{
			String copyright = "Copyright AlviRio, Inc. 2013";
			String contactUs = "Contact AlviRio";
			String terms = "AlviRio Terms of Service ";
			// Stays "Unknown" if the package lookup fails, because the exception is swallowed.
			String version = "Unknown";
					
			try{PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = "Version: " + packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e){}
			
			// The span ranges below are found in this string, so the version line's length does not
			// move the text they cover.
			String combinedMessage = "\n" + version + "\n"+ copyright + "\n" + terms + "\n" + contactUs + "\n";
			final int termsStart = combinedMessage.indexOf("Terms of Service");
			final int contactStart = combinedMessage.indexOf(contactUs);
	        TextView message = new TextView(this);
	        
			// The first profile entry is read as the signed-in user, so the profile list must not
			// be empty here.
			final VingUser user = VingApp.getWall().profile.get(0);
			final String vingCurrentUseremail = user.getEmailAddress();
			final String vingCurrentUsername = user.getUsername();
	        
			final Spannable span = Spannable.Factory.getInstance().newSpannable(combinedMessage);
			
			// The words "Terms of Service" and "Contact" carry the links
			span.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{		
					openWebView ("http://www.videopings.example/info/servicetermspop.php");			
				}
			}, termsStart, termsStart + "Terms of Service".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Only the word "Contact" is clickable; it opens the support page with the user's
			// email and name URL-encoded as query values, so characters such as '@', '&' or spaces
			// don't break the query.
			span.setSpan(new ClickableSpan()
			{    
				@Override
				public void onClick(View widget)
				{		
					openWebView ("https://www.videopings.example/info/supportpop.php?emailaddress=" + Uri.encode(vingCurrentUseremail) + "&username=" + Uri.encode(vingCurrentUsername));				
				}
			}, contactStart, contactStart + "Contact".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        // Also turns any web address, email or phone pattern in the text into a link.
	        Linkify.addLinks(span, Linkify.ALL);
	        
	        message.setText(span);
	        message.setGravity(Gravity.CENTER_HORIZONTAL);
	        message.setTextColor(getResources().getColor(R.color.DarkGreen));
			// Without this movement method the spans would render, but taps on them would not
			// fire.
			message.setMovementMethod(LinkMovementMethod.getInstance());
	
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.about_ving))
				.setView(message)
				.setIcon(R.drawable.ving_launcher_icon)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						// Empty listener: the button only dismisses the dialog.
						public void onClick(DialogInterface dialog, int which)
						{} 
					})
					.setNegativeButton("Getting Started", new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int which)
					    { 
					    	Intent i = new Intent(getBaseContext(), GettingStartedActivity.class);
							// Started from the base context, not from an activity, and that needs
							// FLAG_ACTIVITY_NEW_TASK.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getBaseContext().startActivity(i);
        	        	}
					})
				.show();
		}
	}
	
	
	/**
	 * WebViewActivity reads its address from a static field, not from the intent, so the field is
	 * set before starting it; CLEAR_TOP removes any screens above an existing WebViewActivity in
	 * the task.
	 */
	private void openWebView (String url)
	{
	  	WebViewActivity.urlField = url;
        Intent i = new Intent(this, WebViewActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(i);
	}
    

    
    protected void sendToIntro()
	{
		Intent i = new Intent(this, IntroScreen.class);
		this.startActivity(i);
	}
    
    protected void sendToLogIn()
	{
		// The result of this login comes back to onLoginListenerComplete, because this activity is
		// passed as the listener.
		VingApp.loginUser(this, this, true);
	}
    
    /**
     * The two sign-in entry points differ only in the static values they set on SignInActivity
     * before starting it: false and 1 here, true and 0 in sendToLogInQuit.
     */
    protected void sendToLogInInvalid()
    {
    	Intent i = new Intent(this, SignInActivity.class);
    	SignInActivity.moveToBack = false;
    	SignInActivity.loginResponseAttempt = 1;
    	this.startActivity(i);
    }
    
    protected void sendToLogInQuit()
    {
    	Intent i = new Intent(this, SignInActivity.class);
    	SignInActivity.moveToBack = true;
    	SignInActivity.loginResponseAttempt = 0;
    	this.startActivity(i);
    }
    
    /**
     * Each refresh passes this activity as both context and listener, so results arrive in the
     * matching callback below.
     */
    protected void refreshData()
    {
		VingApp.refreshVingWall(this, this);
    }
    
    protected void refreshPublicData()
    {
    	VingApp.refreshVingPublicWall(this, this);
    }
    
    protected void refreshOtherUserData(int currentVingUserID)
    {
    	VingApp.refreshVingOtherUserWall(currentVingUserID, this, this);
    }
    
    
    /**
     * When offline, only a short toast is shown and no screen opens.
     */
    protected void beginCaptureActivity() {
		if(!AppUtil.isOnline(this))
		{
			Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		}
		else
		{	
			//Go to Capture Screen
			Intent intent = new Intent(this, CameraActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
	        // Reset so that no parent ving or save setting from an earlier capture carries into
	        // this one.
	        CameraActivity.parentVingID = 0;
	        CameraActivity.parentVing = null;
	        CameraActivity.saveVingDevice = 0;
	        
	        startActivity(intent);
		}
    }
  

	/**
	 * The four callbacks do nothing here, so a refresh or login started from this class has no
	 * visible effect unless a subclass overrides them.
	 */
	@Override
	public void onWallRefreshComplete(VingWall wall) {
	}

	@Override
	public void onPublicWallRefreshComplete(VingPublicWall wall) {
	}

	@Override
	public void onOtherUserWallRefreshComplete(VingOtherUserWall wall) {
	}

	@Override
	public void onLoginListenerComplete(LoginResponse loginResponse) {
	} 
}

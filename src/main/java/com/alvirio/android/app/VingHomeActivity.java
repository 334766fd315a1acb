/*
 * Home screen that shows the wall in a ViewPager with a title indicator and picks the page to open
 * from notification extras, link paths, the last page saved in GlobalState, or the page kept
 * across a rotation. onCreate stores screen metrics in GlobalState and may start the first
 * refresh, setting onCreateRefresh so the onResume that follows does not refresh again. onResume
 * chooses between loading, rebinding and refreshing, then starts a thread that polls the global
 * wall-refresh indicator and refreshes on the main thread when it reads 2. When a refresh
 * completes, the pager is rebound, the intent's extras are cleared, and the user may be sent to a
 * linked ving, to friend requests or to the camera.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TitlePageIndicator;
import com.alvirio.android.R;
import com.alvirio.android.adapters.ViewPagerAdapter;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingPublicWall;
import com.alvirio.android.data.VingWall;

import java.util.List;

@SuppressWarnings("deprecation")
public class VingHomeActivity extends VingListActivity implements View.OnClickListener {

	public static final String EXTRA_PAGE_VIEW = "com.alvirio.android.app.VingHomeActivity.PageView";
	public static final String EXTRA_PARENT_VING_ID = "com.alvirio.android.app.VingHomeActivity.ParentVingID";
	public static final String EXTRA_REFRESH = "com.alvirio.android.app.VingHomeActivity.RefreshInterval";

	private static final String TAG = "VingHomeActivity";

	private TitlePageIndicator indicator;
	private ViewPager pager;
	private ProgressBar loadingProgress;
	/**
	 * Defaults to page 1 unless a notification asks for page 0 or GlobalState holds a saved page.
	 */
	private int currentPageView = 1;
	/**
	 * -1 from a notification means open page 0; 0 is what getInt gives when the extra is absent.
	 */
	private int currentPageViewNotification;
	private TextView mAppName;
	/**
	 * refreshCount counts bindData calls; the two redirect counters limit the friend-request and
	 * camera redirects to once per activity instance.
	 */
	private int parentVingID, refreshCount, wallRefresh, requestRedirectCount, recorderRedirectCount = 0;
	private boolean refreshIndicator, vingFound, orientationChangedCreate, onCreateRefresh;
	/**
	 * Set when the poller sees wallRefresh 2; it blocks the camera redirect and enables the
	 * redirect to the user's newest ving.
	 */
	private boolean newPost;
	private int displayWidth, displayHeight, screenSize;
	private float screenDensity;
	RelativeLayout bottomactionbar;

	Button newVingButton;

	/**
	 * Created in onResume on the main thread, so the polling thread's posts run on the UI thread.
	 */
	private Handler mHandler;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ving_home);

		final ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setIcon(R.drawable.ving_home_logo);

		//Action Bar Font Changer
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		// 0 means no native action bar title exists, so the ActionBarSherlock title view is used.
		if (titleId == 0) {
			titleId = R.id.abs__action_bar_title;
		}
		mAppName = (TextView) findViewById(titleId);        
		Typeface face = Typeface.createFromAsset(getAssets(),"fonts/segoeprint.ttf"); 
		mAppName.setTypeface(face);

		loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
		pager = (ViewPager) findViewById(R.id.viewpager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);

		GlobalState gs = (GlobalState) getApplication();


		//Check if Wall Refresh was instantiated
		wallRefresh = gs.getwallRefreshIndicator();

		//Reset Scroll Position of Sub Pages
		gs.setscrollPosition(0);

		//Orientation Change Check
		orientationChangedCreate = gs.getorientationChanged();

		// Get the page and refresh information from intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			currentPageViewNotification = getIntent().getExtras().getInt(EXTRA_PAGE_VIEW);
			refreshIndicator = getIntent().getExtras().getBoolean(EXTRA_REFRESH);
		}

		//Screen Info
		try {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			displayWidth = size.x;
			displayHeight = size.y;
		} catch (NoSuchMethodError e) {
			// Display.getSize is missing on older platforms
			Display display = getWindowManager().getDefaultDisplay();
			displayWidth = display.getWidth(); 
			displayHeight = display.getHeight();
		}

		//Screen Size Check
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
			screenSize = 0;
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
			screenSize = 1;
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
			screenSize = 2;
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			screenSize = 3;
		}
		//Screen Density Check
		screenDensity  = getResources().getDisplayMetrics().density;

		//Store in Global Variables
		gs.setdisplayWidth(displayWidth);
		gs.setdisplayHeight(displayHeight);
		gs.setscreenSize(screenSize);
		gs.setscreenDensity(screenDensity);

		//If Link
		Uri data = getIntent().getData();

		// Any path segment marks this as a link, so refreshIndicator is set and onResume performs
		// the refresh.
		if (data != null) {
			List<String> params = data.getPathSegments();
			if(params.size()>0)
			{
				refreshIndicator = true;
			}
		}

		Log.d(TAG, " refreshIndicatorTOP " +  refreshIndicator);

		// -1 forces page 0; otherwise a saved last page above 0 wins; otherwise the default page 1
		// stays.
		if (currentPageViewNotification == -1){
			currentPageView = 0;
		}
		//Remember Page
		else if (gs.getlastPage()>0){
			currentPageView = gs.getlastPage(); 
		}

		Log.d(TAG, " currentPageViewFirst " + gs.getlastPage());

		Log.d(TAG, " HomeIsLoggedIn " +  VingApp.isLoggedIn(this));

		if (VingApp.isLoggedIn(this))
		{
			if (wallRefresh == 0){

				if (refreshCount > 0) {
					currentPageView = pager.getCurrentItem();                    
				}

				// Skipped for links or notifications, which onResume refreshes, and after a
				// rotation, which onResume rebinds; onCreateRefresh tells onResume a refresh is
				// already running.
				if (!refreshIndicator && !orientationChangedCreate){
					Log.d(TAG, " refreshIndicatorIsLoggedIn " +  refreshIndicator);
					pager.setVisibility(View.GONE);
					loadingProgress.setVisibility(View.VISIBLE);
					refreshData();
					onCreateRefresh = true;
				}
			}
		}
	}

	private void showMessageLong(String message){
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		GlobalState gs = (GlobalState) getApplication();

		wallRefresh = gs.getwallRefreshIndicator();
		Log.d(TAG, " wallRefreshonResume " +  wallRefresh);


		//  Get the parentVingID information from intent
		Bundle extras = getIntent().getExtras();
		// Extras are read again because onWallRefreshComplete removes them, so a later resume does
		// not repeat a notification's action.
		if (extras != null) {
			currentPageViewNotification = getIntent().getExtras().getInt(EXTRA_PAGE_VIEW);
			parentVingID = getIntent().getExtras().getInt(EXTRA_PARENT_VING_ID);
			refreshIndicator = getIntent().getExtras().getBoolean(EXTRA_REFRESH);
			Log.d(TAG, " parentVingID " + parentVingID);
		}

		//If Link
		Uri data = getIntent().getData();


		// The parent ving ID is the second path segment of the link
		if (data != null) {
			List<String> params = data.getPathSegments();
			if(params.size()>0)
			{
				if (params.size() > 1) {
					final String parentVingIDString = params.get(1);
					try {
						parentVingID = Integer.parseInt(parentVingIDString);
					} catch (NumberFormatException e) {
						Log.w(TAG, "Invalid parent ving ID in link: " + parentVingIDString);
					}
				}
				refreshIndicator = true;
			}
		}
		//Load the wall if it isn't loaded yet, otherwise rebind or refresh it
		if(VingApp.getWall() == null && VingApp.isLoggedIn(this) && !onCreateRefresh && !refreshIndicator)
		{
			pager.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			refreshData();



		}else if(!onCreateRefresh && !refreshIndicator && VingApp.isLoggedIn(this)) {
			currentPageView = pager.getCurrentItem();
			// After a rotation or a signalled refresh, the page comes from GlobalState, saved in
			// onRetainNonConfigurationInstance.
			if (orientationChangedCreate || wallRefresh > 0){
				currentPageView = gs.getcurrentPage();
			}
			bindData();

		}else if (wallRefresh == 0 && refreshIndicator && VingApp.isLoggedIn(this)) {
			// A notification with -1 opens page 0; every other link or notification opens page 1.
			if (currentPageViewNotification == -1){
				currentPageViewNotification = 0;
				currentPageView = 0;
			}else{
				currentPageView = 1;
			}
			Log.d(TAG, "currentPageViewTop " + currentPageView);

			pager.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			refreshData();
			refreshIndicator = false;
		}
		// Cleared so later resumes go through the normal branches.
		onCreateRefresh = false;

		orientationChangedCreate = false;
		gs.setorientationChanged(orientationChangedCreate);

		if (currentPageViewNotification == -1){
			currentPageViewNotification = 0;
		}

		//		Check if Wall Refresh was instantiated
		mHandler = new Handler();

		// Loops only while wallRefresh is above 0, re-reading the global value each second. On
		// reading 2 the posted task refreshes and resets the global to 0, which ends the loop on
		// the next read. At 1 it keeps polling; at 0 the thread exits at once.
		new Thread(new Runnable() {
			public void run() { 
				while(wallRefresh > 0) {
					GlobalState gs = (GlobalState) getApplication();
					wallRefresh = gs.getwallRefreshIndicator();
					try{
						Thread.sleep(1000);
						mHandler.post(new Runnable() {

							public void run() {                            	

								if (wallRefresh == 2){
									newPost = true;
									showMessageLong(getString(R.string.wall_refresh));
									refreshData();
									wallRefresh = 0;
									//Reset Global Variables
									GlobalState gs = (GlobalState) getApplication();
									gs.setwallRefreshIndicator(0);
								}

							}
						});

					}catch (Exception e) {}    	

				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		Intent intent;

		boolean retVal;

		int itemId = item.getItemId();

		if (itemId == R.id.profile) {

			intent = new Intent(this, UserManagementActivity.class);
			startActivity(intent);
			retVal =  true;

		} else if (itemId == R.id.settings) {

			intent = new Intent(this, VingAppPreferencesActivity.class);
			startActivity(intent);
			retVal =  true;

		} else if (itemId == R.id.about) {

			showAboutDialog();
			retVal =  true;

		} else if (itemId == R.id.logout) {
			VingApp.logOut(this);

			sendToLogInQuit();


			retVal =  true;

		} else if (itemId == R.id.menu_record) {
			// The item is disabled before capture starts, so further taps on it are not handled.
			item.setEnabled(false);
			beginCaptureActivity();
			retVal = true;
		} else if (itemId == R.id.menu_vingers) {
			final Intent i = new Intent(this, FriendManagementActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			retVal = true;
		}
		else if (itemId == R.id.menu_vingers_add) {
			final Intent i = new Intent(this, FriendManagementAddActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			retVal = true;
		}
		else if (itemId == R.id.menu_refresh) {
			// Once data has been bound, the page currently shown is kept across the refresh.
			if (refreshCount > 0) {
				currentPageView = pager.getCurrentItem();
			}

			pager.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			refreshData();

			// Replaces the refresh icon with a spinner while data loads.
			item.setActionView(R.layout.indeterminate_progress_action);
			retVal = true;
		}
		else {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Same refresh as the menu item, without the spinner in the action bar.
	 */
	protected boolean refreshDataIcon() {
		if (refreshCount > 0) {
			currentPageView = pager.getCurrentItem();
		}

		pager.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.VISIBLE);
		refreshData();
		return true;
	}

	@Override
	public void onWallRefreshComplete(VingWall data) {
		super.onWallRefreshComplete(data);

		// Null data or a null ving list sends the user to login instead.
		if (data != null && data.vings != null) {
			bindData();

			//Clear Intent data from notifications and links
			getIntent().removeExtra(EXTRA_PARENT_VING_ID);
			getIntent().removeExtra(EXTRA_REFRESH);
			getIntent().removeExtra(EXTRA_PAGE_VIEW);
			getIntent().setData(null);


			//User Info Check if new requests
			final int requestSize = VingApp.getWall().friendsRequested.size();

			GlobalState gs = (GlobalState) getApplication();


			// Once the user has both friends and vings, the recorder redirect state goes back to
			// 0.
			if (VingApp.getWall().friends.size() > 0 && VingApp.getWall().vings.size() > 0){
				//Reset Global Variables
				gs.setrecorderRedirect(0);
			}

			// Redirect priority: linked parent ving, then pending friend requests, then the camera
			// for an empty wall, then the newest ving after a friend notification.
			if (parentVingID > 0){

				// Linear search by id: with parentVingID 123 at index 4, parentPosition becomes 4
				// and the viewer opens on that ving.
				int wallSize = VingApp.getWall().vings.size();
				int i = 0;
				int parentPosition = 0;
				for (i=0; i<wallSize; i++){

					if ( VingApp.getWall().vings.get(i).getVingID() == parentVingID){
						parentPosition = i;

						vingFound = true;
						break;

					}
				}

				if (vingFound){
					gs.setvingParent(VingApp.getWall().vings.get(parentPosition));
					gs.setplayVingID(0);
					gs.setplayMode(1);
				}

				if (vingFound){
					vingFound = false;
					parentVingID = 0;
					final Intent i2 = new Intent(this, VingViewActivity.class);
					i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i2);
				}
				else{
					showMessageLong("This Ving is No Longer Available");
					parentVingID = 0;
				}
			}else if (requestSize>0 && requestRedirectCount == 0)
			{
				final Intent i2 = new Intent(this, FriendManagementAddActivity.class);
				i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i2);
				requestRedirectCount++;
			}
			//Redirect to Recorder if User doesn't have any Vings or Friends
			else if ((VingApp.getWall().vings.size() == 0 || VingApp.getWall().friends.size() == 0) && recorderRedirectCount == 0 && newPost == false && gs.getrecorderRedirect() != 4)
			{
				recorderRedirectCount++;

				// Records why the camera opened: 2 for no friends, 1 for no vings; a value of 4
				// blocks this redirect.
				if (VingApp.getWall().friends.size() == 0){
					gs.setrecorderRedirect(2);
				}else{
					gs.setrecorderRedirect(1);
				}

				final Intent i2 = new Intent(this, CameraActivity.class);
				i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				CameraActivity.parentVingID = 0;
				startActivity(i2);
			}
			//Redirect to Ving If it was a Ving Friend Notification
			else if ((gs.getrecorderRedirect() == 3 && newPost == true)){
				newPost = false;
				// Opens the first entry of the user's vings, so that list must not be empty.
				gs.setvingParent(VingApp.getWall().vingsUser.get(0));
				gs.setplayVingID(0);
				gs.setplayMode(1);

				final Intent i2 = new Intent(this, VingViewActivity.class);
				i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i2);
			}

		} else {
			sendToLogIn();
		}       
	}

	@Override
	public void onPublicWallRefreshComplete(VingPublicWall data) {
		super.onPublicWallRefreshComplete(data);
	}

	private void bindData()
	{
		// A new adapter is built on each bind, so pages reflect the current wall.
		ViewPagerAdapter adapter = new ViewPagerAdapter(this);
		pager.setAdapter(adapter);
		pager.setCurrentItem(currentPageView);
		refreshCount++;
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(adapter.new DetailOnPageChangeListener());
		// The adapter remembers the page the wall opens on too, not only pages swiped to.
		indicator.onPageSelected(currentPageView);
		indicator.setCurrentItem(currentPageView);
		pager.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);
		Log.d(TAG, "currentPageViewBottom " + currentPageView);

	}

	@Override
	public void onLoginListenerComplete(LoginResponse loginresponse) {
		super.onLoginListenerComplete(loginresponse);
		// A null response opens sign-in; any other response reloads the wall.
		if (loginresponse == null) {
			sendToLogInInvalid();
		}

		else {
			pager.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			refreshData();

		}

	}

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, VingHomeActivity.class);
		// CLEAR_TOP reuses an existing home instance and drops activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		GlobalState gs = (GlobalState) getApplication();

		// The rotation flag and page are stored in GlobalState for onCreate and onResume; nothing
		// is retained through the return value.
		gs.setorientationChanged(true);  
		gs.setcurrentPage(pager.getCurrentItem()); 


		return null;

	}


}

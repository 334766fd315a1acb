/*
 * Shows the getting-started screen: a list of instruction entries from VingApp.getNewUserInfo in a
 * ListView with no dividers, under an action bar styled with drawables and an asset font on its
 * title. onCreate sets up the views and action bar, then bindData fills the list, and the home/up
 * item returns to VingHomeActivity.
 */
package com.alvirio.android.app;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alvirio.android.R;
import com.alvirio.android.adapters.NewUserAdapter;

import java.util.List;

public class GettingStartedActivity extends SherlockActivity {
	private static final String TAG = "VingHomeActivity";

	private TextView mAppName;

	private boolean showHomeUp = true; 

	private ListView friendsListView; 

	/*********************************************** onCreate ***********************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_management);

		// Find views.
		friendsListView = (ListView) findViewById(R.id.friendList); 

		// Configure the action bar.
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(showHomeUp); 
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setIcon(R.drawable.ving_home_logo);
		// Looks up the platform's own action bar title view; if the platform has none the lookup
		// returns 0, and the ActionBarSherlock title id is used instead, so the font is applied
		// either way.
		int titleId = Resources.getSystem().getIdentifier(
				"action_bar_title",
				"id", "android");

		if (titleId == 0) {
			titleId = R.id.abs__action_bar_title;
		}

		// ACTION BAR { App Name Logo }
		mAppName = (TextView) findViewById(titleId);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
		mAppName.setTypeface(face);
		
		// Must run after friendsListView is assigned above, since bindData sets the adapter on it.
		bindData();
	}
	
	private void bindData() {
		List<NewUserInfo> newUserInfo = VingApp.getNewUserInfo(this);
		NewUserAdapter adapter = new NewUserAdapter(this, R.layout.new_user_information, newUserInfo);
		// A null divider with zero height makes the entries sit flush against each other.
		friendsListView.setDivider(null); 
		friendsListView.setDividerHeight(0);
		friendsListView.setAdapter(adapter);
	}

	/*********************************************** Options ***********************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent(this, VingHomeActivity.class);
			// With CLEAR_TOP, if VingHomeActivity is already in the task, the activities above it,
			// this one included, are closed instead of stacking another copy.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			result = true;
			break;
		}

		return result;
	}
}

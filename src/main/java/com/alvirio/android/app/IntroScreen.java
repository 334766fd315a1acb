/*
 * Shows the entry screen with sign-in and sign-up buttons. onCreate styles the action bar and the
 * title with an asset font and blue buttons, then registers this activity as the click listener
 * for both buttons. onClick routes by view id to SignInActivity or SignUpActivity. Each launch
 * finishes this screen, so pressing back on the next screen does not return here.
 */
package com.alvirio.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.alvirio.android.R;

public class IntroScreen extends SherlockActivity implements View.OnClickListener {
	/**
	 * Refers to this activity itself and is used to reach resources for the button backgrounds.
	 */
	final Context context = this;

	private TextView mAppName; 
	private TextView textTitle; 
	private Button signUpButton; 
	private Button signInButton; 

	// onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_screen);

		textTitle = (TextView) findViewById(R.id.textTitle);

		// ACTION BAR
		ActionBar ab = getSupportActionBar(); 
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setIcon(R.drawable.ving_home_logo);
		int titleId = Resources.getSystem().getIdentifier(
				"action_bar_title",
				"id", "android");


		// Falls back to the ActionBarSherlock title id when the platform lookup returns 0, so the
		// font is applied on either kind of action bar.
		if (titleId == 0) {
			titleId = R.id.abs__action_bar_title;

		}

		// ACTION BAR { App Name Logo }
		mAppName = (TextView) findViewById(titleId);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
		mAppName.setTypeface(face);

		textTitle.setTypeface(face); 
		
		signUpButton = (Button) findViewById(R.id.signUpButton); 
		signInButton = (Button) findViewById(R.id.signInButton); 

		signInButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue_button));
		signUpButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue_button));
		signUpButton.setTextColor(getResources().getColor(android.R.color.white)); 
		signInButton.setTextColor(getResources().getColor(android.R.color.white)); 
		signInButton.setOnClickListener(this); 
		signUpButton.setOnClickListener(this); 	
	}
	
	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of going to a previous screen, then
		// finish removes this activity.
		moveTaskToBack(true);
		finish();
		return;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId(); 
		switch (id) {
		case R.id.signInButton:
			launchSignInActivity();
			break; 
		
		case R.id.signUpButton: 
			launchSignUpActivity(); 
			break; 
		}
	}
	
	protected void launchSignInActivity() { 
		Intent intent = new Intent(this, SignInActivity.class);
		startActivity(intent);
		finish(); 
	}
	
	protected void launchSignUpActivity() { 
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivity(intent);
		finish(); 
	}
}

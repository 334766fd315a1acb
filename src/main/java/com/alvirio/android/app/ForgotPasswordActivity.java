/*
 * Shows one email field and a button that asks the server, through ApiWorker on a background
 * AsyncTask, to send a password reset. The button is enabled only while the field holds more than
 * five characters. This is checked on each text change and on every resume. onCreate prefills the
 * field from the launching intent's EMAIL_ADDRESS extra. When the result arrives, a toast reports
 * it and the user is sent to sign-in on success or to sign-up on failure.
 */
package com.alvirio.android.app;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.alvirio.android.R;
import com.alvirio.android.data.ApiWorker;

public class ForgotPasswordActivity extends SherlockActivity implements View.OnClickListener
{

	@SuppressWarnings("unused")
	private static final String TAG = "ForgotPasswordActivity";
	
	@SuppressWarnings("unused")
	private boolean showHomeUp = true;
	
	private TextView mAppName;
	
	private Button signUpButton;
    private EditText emailText;
    
    /**
     * Intent extra key under which the launching screen passes an email to prefill; onCreate reads
     * it.
     */
    public static final String EMAIL_ADDRESS = "com.alvirio.android.app.SignInActivity.EmailAddressIncoming";
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		signUpButton = (Button) findViewById(R.id.signUpButton);
        
        emailText = (EditText) findViewById(R.id.emailText);
        
        signUpButton.setOnClickListener(this);
        
        emailText.addTextChangedListener(signInTextWatcher);
        // The combined flags request an email-style keyboard and turn off suggestions.
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        ActionBar ab = getSupportActionBar();
        
        ab.setDisplayHomeAsUpEnabled(showHomeUp);
        
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
        ab.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
                
        ab.setIcon(R.drawable.ving_home_logo);
        
        // Looks up the platform's own action bar title view; 0 means no such id exists, so the
        // Sherlock library's title id is used instead.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

        if (titleId == 0) {
        	 titleId = R.id.abs__action_bar_title;
        }
        
        mAppName = (TextView) findViewById(titleId);

        // The typeface is loaded from the app's assets folder and applied only to the title view
        // found above.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
        mAppName.setTypeface(face);
        
        String emailAddressForgot = getIntent().getExtras().getString(EMAIL_ADDRESS);
		Log.d(TAG, "emailAddressForgot " + emailAddressForgot);
		
		// The watcher is already attached, so this setText also runs onTextChanged and enables the
		// button for a prefilled address.
		if (emailAddressForgot.length()>5) {
			emailText.setText(emailAddressForgot);
		}
		
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		// Re-enabled on every resume when the text is long enough, so returning here after a
		// request allows another attempt.
		signUpButton.setEnabled(emailText.getText().length() > 5);
	}

	private final TextWatcher signInTextWatcher = new TextWatcher() 
	{
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			signUpButton.setEnabled(emailText.getText().length() > 5) ;
		}
	};

	public void onClick(View v)
	{
		if(v.getId() == R.id.signUpButton)
		{
			// Disabled before the task starts so a second tap cannot queue another request while
			// the first is running.
			signUpButton.setEnabled(false);
			requestPasswordReset();
		}
	}

	private void requestPasswordReset() 
	{
		new AsyncPasswordReset().execute(emailText.getText().toString());	
	}
	
	private void showMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * The Boolean result from ApiWorker decides which toast is shown and which screen opens next.
	 */
	private class AsyncPasswordReset extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params) 
		{
			ApiWorker api = new ApiWorker();

			// Runs off the UI thread with the text the field held when the button was tapped.
			return api.requestPasswordReset(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean passed) 
		{
			if (passed) {
				showMessage(getString(R.string.forgot_password_sent));
				sendToLogIn();
			}
			else {
				showMessage(getString(R.string.forgot_password_notsent));
				sendToRegistration();
			}
			
		}
	}
	
	/**
	 * Neither navigation method calls finish, so this screen stays on the back stack behind the
	 * next one.
	 */
	protected void sendToLogIn() 
	{
		Intent signInActivityIntent = new Intent(this, SignInActivity.class);
		startActivity(signInActivityIntent);
	}
	
	protected void sendToRegistration() 
	{
		Intent signUpActivityIntent = new Intent(this, SignUpActivity.class);
		startActivity(signUpActivityIntent);
	}
	
}

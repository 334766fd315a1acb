package com.alvirio.android.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.alvirio.android.R;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;

/**
 * Sign-up screen. It checks that the name and the address are free, creates the account and signs
 * the new user in with the typed password.
 */
public class SignUpActivity extends SherlockActivity implements OnClickListener, OnLoginListener {

    private TextView mAppName;
    private Button signUpButton;
    private EditText usernameText;
    private EditText emailText;
    private EditText passwordText;
    private LinearLayout signUpContainer;
    private ProgressBar loadingProgress;

    // The button is enabled only while every field holds text.
    private final TextWatcher signUpTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            signUpButton.setEnabled(usernameText.getText().length() > 0
                    && emailText.getText().length() > 0
                    && passwordText.getText().length() > 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);

        signUpButton = (Button) findViewById(R.id.signUpButton);
        usernameText = (EditText) findViewById(R.id.usernameText);
        emailText = (EditText) findViewById(R.id.emailText);
        passwordText = (EditText) findViewById(R.id.passwordText);
        signUpContainer = (LinearLayout) findViewById(R.id.signUpContainer);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);

        usernameText.addTextChangedListener(signUpTextWatcher);
        emailText.addTextChangedListener(signUpTextWatcher);
        passwordText.addTextChangedListener(signUpTextWatcher);
        signUpButton.setOnClickListener(this);

        ActionBar ab = this.getSupportActionBar();
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
        ab.setIcon(R.drawable.ving_home_logo);

        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId == 0) {
            actionBarTitleId = R.id.abs__action_bar_title;
        }
        this.mAppName = (TextView) findViewById(actionBarTitleId);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
        mAppName.setTypeface(myTypeface);

        loadingProgress.setVisibility(View.GONE);
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signUpButton) {
            signUpButton.setEnabled(false);
            signUpContainer.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            new AsyncCreateAccount().execute(usernameText.getText().toString(), emailText.getText().toString(),
                    passwordText.getText().toString());
        }
    }

    private void showForm(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        loadingProgress.setVisibility(View.GONE);
        signUpContainer.setVisibility(View.VISIBLE);
        signUpButton.setEnabled(true);
    }

    /**
     * Params are username, email and password. The result is the backend's answer, or the string
     * resource name of the check that failed.
     */
    private class AsyncCreateAccount extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            ApiWorker api = new ApiWorker();
            if (!api.confirmUsername(params[0])) {
                return "usernameDuplicate";
            }
            if (!api.confirmEmail(params[1])) {
                return "emailDuplicate";
            }
            return api.createAccount(params[0], params[1], params[2], null);
        }

        @Override
        protected void onPostExecute(String result) {
            if ("true".equals(result)) {
                // Stored as SignInActivity.signIn does, so the login below reads this email.
                SharedPreferences.Editor editor = AppPrefs.getPreferences(SignUpActivity.this).edit();
                editor.putString("email", emailText.getText().toString());
                editor.remove("hash");
                editor.commit();

                ((GlobalState) getApplication()).setnewUser(true);
                VingApp.loginUser(SignUpActivity.this, SignUpActivity.this, passwordText.getText().toString());
            } else if ("usernameDuplicate".equals(result)) {
                showForm(getString(R.string.username_taken));
            } else if ("emailDuplicate".equals(result)) {
                showForm(getString(R.string.email_taken));
            } else {
                showForm(getString(R.string.account_failed));
            }
        }
    }

    @Override
    public void onLoginListenerComplete(LoginResponse loginResponse) {
        if (loginResponse.isSuccess()) {
            Intent i = new Intent(this, VingHomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            showForm(getString(R.string.invalid_login));
        }
    }
}

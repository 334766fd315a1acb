/*
 * Drives the sign-in screen. It collects an email and password, shows a spinner while a login runs
 * through VingApp, and reacts to the result in onLoginListenerComplete. On each resume, the stored
 * email, hash and session preferences decide whether to prefill the form, start an automatic
 * login, or hide the fields while offline. A connectivity receiver is registered in onResume and
 * unregistered in onPause, and it retries the automatic login when the network returns. Two static
 * flags, loginResponseAttempt and moveToBack, are written by VingApp before it opens this screen,
 * and they steer onResume and onBackPressed.
 */
package com.alvirio.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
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
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.util.AppUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own click handler for the three tappable views. It is also the login callback handed
 * to VingApp.loginUser, so login results come back to this instance.
 */
public class SignInActivity extends SherlockActivity implements OnClickListener, OnLoginListener {

    private final static String TAG = "SignIn";

    private TextView mAppName;
    private Button signInButton;

    private EditText emailText;
    private EditText passwordText;
    private TextView signUpLink;
    private TextView forgotPasswordLink;
    private LinearLayout signInContainer;
    private ProgressBar loadingProgress;
    private TextView invalidLogin;
    private TextView noDataConnection;

    /**
     * -1 means no attempt has been recorded. VingApp sets 1 when a failed login sends the user
     * here from another screen, and 0 when it opens this screen because there is no network.
     * onResume shows the invalid-login message only for 1.
     */
    public static int loginResponseAttempt = -1;
    /**
     * Set true by VingApp when it opens this screen for lack of network. onBackPressed then sends
     * the whole task to the background before finishing, and clears the flag.
     */
    public static boolean moveToBack;

    /**
     * Holds the receiver created in the latest onResume, so onPause can unregister that same
     * instance.
     */
    private BroadcastReceiver networkStateReceiver;

    /**
     * Keeps the sign-in button enabled only while both fields hold at least one character. For
     * example, clearing the password disables the button even if the email is filled.
     */
    private final TextWatcher signInTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Reads both fields rather than s, because the same watcher is attached to both fields and
        // s is only the one that changed.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            signInButton.setEnabled(
                    emailText.getText().length() > 0
                            && passwordText.getText().length() > 0
            );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);

        signInButton = (Button) findViewById(R.id.signInButton);
        emailText = (EditText) findViewById(R.id.emailText);
        passwordText = (EditText) findViewById(R.id.passwordText);
        signUpLink = (TextView) findViewById(R.id.signUpLink);
        forgotPasswordLink = (TextView) findViewById(R.id.forgotPasswordLink);
        signInContainer = (LinearLayout) findViewById(R.id.signInContainer);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
        invalidLogin = (TextView) findViewById(R.id.invalidLogin);
        noDataConnection = (TextView) findViewById(R.id.noDataConnection);

        // Attaching one watcher to both fields means an edit to either field re-evaluates the
        // button.
        emailText.addTextChangedListener(signInTextWatcher);
        passwordText.addTextChangedListener(signInTextWatcher);

        signInButton.setOnClickListener(this);
        signUpLink.setOnClickListener(this);
        forgotPasswordLink.setOnClickListener(this);

        ActionBar ab = this.getSupportActionBar();

        // Actionbar background
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));

        // Actionbar icon
        ab.setIcon(R.drawable.ving_home_logo);

        // getIdentifier returns 0 when the platform has no native action bar title id. In that
        // case the ActionBarSherlock title view id is used, so the custom font is applied to a
        // view that exists.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId == 0) {
            actionBarTitleId = R.id.abs__action_bar_title;
        }
        // Title
        this.mAppName = (TextView) findViewById(actionBarTitleId);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
        mAppName.setTypeface(myTypeface);

        // The spinner and both banners start hidden; onResume and the login paths reveal them as
        // the state requires.
        loadingProgress.setVisibility(View.GONE);
        invalidLogin.setVisibility(View.GONE);
        noDataConnection.setVisibility(View.GONE);
        // The no-suggestions flag stops the keyboard offering completions for either field, and
        // the password variation masks the typed characters.
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    }

    /**
     * Starts an automatic login from the stored email and hash, and swaps the form for the
     * spinner. The result arrives in onLoginListenerComplete. Only the connectivity receiver calls
     * this.
     */
    private void loginUserAuto() {
        VingApp.loginUser(this, this, true);
        Log.e(TAG, "Doing auto login");
        signInContainer.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this screen. When VingApp opened it for lack of network, the task
        // is first moved behind other apps, so the screen below is not revealed.
        if (moveToBack) {
            moveTaskToBack(true);
        }
        moveToBack = false;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // we want to watch the network state, so we can show the user an error if there is no network.
        // also, if we acquire the network, we want to automatically try to log them in if the have an hash
        networkStateReceiver = new BroadcastReceiver() {
            // Runs on each connectivity change. A change to offline does nothing here, so the
            // no-connection banner stays until the network is back.
            public void onReceive(Context context, Intent intent) {
                Log.w("Network Listener", "Network Type Changed");
                if (AppUtil.isOnline(context)) {
                    String emailaddress = AppPrefs.getPreferences(context).getString("email", "");
                    String hash = AppPrefs.getPreferences(context).getString("hash", "");
                    Log.e(TAG, "hashNetworkChanged");
                    // The connection state that registering replays is not a regained connection;
                    // onResume itself decides on auto-login then.
                    if (StringUtils.isNotEmpty(emailaddress) && StringUtils.isNotEmpty(hash) && VingApp.isLoggedIn(context)
                            && !isInitialStickyBroadcast()) {
                        loginUserAuto();
                    }
                    noDataConnection.setVisibility(View.GONE);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, intentFilter);

        String emailaddress = AppPrefs.getPreferences(this).getString("email", "");
        String hash = AppPrefs.getPreferences(this).getString("hash", "");

        // Prefills the stored email only into an empty field, so text the user typed before a
        // pause survives the resume.
        if (emailText.getEditableText().toString().isEmpty()) {
            emailText.setText(emailaddress);
        }

        if (!AppUtil.isOnline(this)) {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            noDataConnection.setVisibility(View.VISIBLE);
            // Without both a stored email and a hash there is nothing to auto-login with, so only
            // the offline message is set.
            if (!((StringUtils.isNotEmpty(emailaddress)) && (StringUtils.isNotEmpty(hash)))) {
                noDataConnection.setText("No network connection detected");
            } else {
                // With stored credentials and a saved session, the form is hidden and only the
                // offline banner shows. The receiver then logs in once the network returns.
                if ((StringUtils.isNotEmpty(emailaddress)) && (StringUtils.isNotEmpty(hash)) && VingApp.isLoggedIn(this)) {
                    Log.e(TAG, "hashHide");
                    // Already signed in - don't display login fields
                    passwordText.setVisibility(View.GONE);
                    emailText.setVisibility(View.GONE);
                    signInButton.setVisibility(View.GONE);
                    signUpLink.setVisibility(View.GONE);
                    forgotPasswordLink.setVisibility(View.GONE);
                }
            }
        } else {
            // 1 means VingApp just reported a failed login from another screen, so the failure is
            // shown instead of retrying with the same stored hash.
            if (loginResponseAttempt == 1) {
                invalidLogin.setVisibility(View.VISIBLE);
                showInvalidLoginMessage();
            } else if ((StringUtils.isNotEmpty(emailaddress)) && (StringUtils.isNotEmpty(hash))) {
                VingApp.loginUser(this, this, true);
                Log.e(TAG, "Doing auto login");
                signInContainer.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    // Unregistered on every pause, since onResume registers a new receiver each time.
    @Override
    protected void onPause() {
        unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signUpLink:
                this.startActivity(new Intent(this, SignUpActivity.class));
                break;
            case R.id.forgotPasswordLink:
                Intent intentForgot = new Intent(this, ForgotPasswordActivity.class);
                // Passes the current field text, which may be empty, so the reset screen can
                // prefill it.
                intentForgot.putExtra(ForgotPasswordActivity.EMAIL_ADDRESS, emailText.getText().toString());
                this.startActivity(intentForgot);
                break;
            case R.id.signInButton:
                signIn();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the typed email before the network check, so it is remembered even when offline. The
     * old hash is removed, and the login itself uses the typed password, handed to VingApp in
     * memory. While the request runs, the button is disabled and the form is hidden behind the
     * spinner.
     */
    private void signIn() {
        SharedPreferences.Editor editor = AppPrefs.getPreferences(this).edit();
        editor.putString("email", emailText.getText().toString());
        editor.remove("hash");
        editor.commit();

        if (!AppUtil.isOnline(this)) {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            noDataConnection.setVisibility(View.VISIBLE);
            noDataConnection.setText("No network connection detected");
        } else {
            signInButton.setEnabled(false);
            signInContainer.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            VingApp.loginUser(this, this, passwordText.getText().toString());
        }

    }

    /**
     * CLEAR_TOP together with finish keeps the sign-in screen off the back stack once the user is
     * in.
     */
    private void sendToVingHome() {
        Intent i = new Intent(this, VingHomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void showInvalidLoginMessage() {
        Toast.makeText(this, getString(R.string.invalid_login), Toast.LENGTH_SHORT).show();
    }

    /**
     * On failure, every login view is restored, including views that the offline branch of
     * onResume may have hidden, and the invalid-login banner and toast are shown. The
     * no-connection banner then follows the current connectivity.
     */
    @Override
    public void onLoginListenerComplete(LoginResponse loginresponse) {

        Log.e(TAG, "loginresponse " + loginresponse.isSuccess());
        if (loginresponse.isSuccess()) {
            sendToVingHome();
        } else {
            loadingProgress.setVisibility(View.GONE);
            signInContainer.setVisibility(View.VISIBLE);
            signInButton.setEnabled(true);
            invalidLogin.setVisibility(View.VISIBLE);
            passwordText.setVisibility(View.VISIBLE);
            emailText.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);
            signUpLink.setVisibility(View.VISIBLE);
            forgotPasswordLink.setVisibility(View.VISIBLE);
            showInvalidLoginMessage();
            if (AppUtil.isOnline(this)) {
                noDataConnection.setVisibility(View.GONE);
            } else {
                noDataConnection.setVisibility(View.VISIBLE);
            }
        }
    }
}

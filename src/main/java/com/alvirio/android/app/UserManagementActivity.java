package com.alvirio.android.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.alvirio.android.R;
import com.alvirio.android.data.ApiWorker;
import com.alvirio.android.data.LoginResponse;
import com.alvirio.android.data.VingUser;
import com.alvirio.android.data.VingWall;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The user's profile: name, address, a new password and a picture, saved with
 * ApiWorker.updateAccount.
 */
public class UserManagementActivity extends VingListActivity implements View.OnClickListener {

	protected static final int PICK_PICTURE_REQUEST_CODE = 300;

	private TextView mAppName;
	private ImageView profilePicImage;
	private EditText usernameText;
	private EditText emailText;
	private EditText passwordText;
	private Button pictureButton;
	private Button saveButton;
	private ProgressBar loadingProgress;
	private File pictureFile;
	/**
	 * Set while a save waits for a login, so the login result retries the save.
	 */
	private boolean saveAfterLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_management);

		profilePicImage = (ImageView) findViewById(R.id.profilePicImage);
		usernameText = (EditText) findViewById(R.id.usernameText);
		emailText = (EditText) findViewById(R.id.emailText);
		passwordText = (EditText) findViewById(R.id.passwordText);
		pictureButton = (Button) findViewById(R.id.pictureButton);
		saveButton = (Button) findViewById(R.id.saveButton);
		loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);

		pictureButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
		ab.setIcon(R.drawable.ving_home_logo);

		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (titleId == 0) {
			titleId = R.id.abs__action_bar_title;
		}
		mAppName = (TextView) findViewById(titleId);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/segoeprint.ttf");
		mAppName.setTypeface(face);

		if (VingApp.getWall() == null) {
			loadingProgress.setVisibility(View.VISIBLE);
			refreshData();
		} else {
			bindData();
		}
	}

	private void bindData() {
		VingUser me = VingApp.getWall().profile.get(0);
		usernameText.setText(me.getUsername());
		emailText.setText(me.getEmailAddress());
		passwordText.setText("");
		UrlImageViewHelper.setUrlDrawable(profilePicImage, ApiWorker.getUserPicUrl(me), R.drawable.user_profile_80x80_default);
		loadingProgress.setVisibility(View.GONE);
		saveButton.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pictureButton) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_PICTURE_REQUEST_CODE);
		} else if (v.getId() == R.id.saveButton) {
			saveProfile();
		}
	}

	/**
	 * The picked image is copied to a file, since the upload sends a file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PICTURE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				File file = new File(getCacheDir(), "profile_picture.jpg");
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
				out.close();
				pictureFile = file;
				profilePicImage.setImageURI(data.getData());
			} catch (IOException e) {
				Toast.makeText(this, getString(R.string.profile_failed), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void saveProfile() {
		saveButton.setEnabled(false);
		loadingProgress.setVisibility(View.VISIBLE);
		new AsyncUpdateAccount().execute();
	}

	private class AsyncUpdateAccount extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			ApiWorker api = new ApiWorker(VingApp.getSessionCookie(UserManagementActivity.this));
			return api.updateAccount(usernameText.getText().toString(), emailText.getText().toString(),
					passwordText.getText().toString(), pictureFile);
		}

		@Override
		protected void onPostExecute(String result) {
			if ("true".equals(result)) {
				Toast.makeText(UserManagementActivity.this, getString(R.string.profile_saved), Toast.LENGTH_LONG).show();
				pictureFile = null;
				SharedPreferences.Editor editor = AppPrefs.getPreferences(UserManagementActivity.this).edit();
				editor.putString("email", emailText.getText().toString());
				editor.commit();
				String password = passwordText.getText().toString();
				if (password.length() > 0) {
					// A new password changes the stored hash, so sign in again with it.
					VingApp.loginUser(UserManagementActivity.this, UserManagementActivity.this, password);
				} else {
					refreshData();
				}
			} else if ("loginFailed".equals(result)) {
				saveAfterLogin = true;
				sendToLogIn();
			} else {
				Toast.makeText(UserManagementActivity.this, getString(R.string.profile_failed) + ": " + result, Toast.LENGTH_LONG).show();
				loadingProgress.setVisibility(View.GONE);
				saveButton.setEnabled(true);
			}
		}
	}

	@Override
	public void onWallRefreshComplete(VingWall wall) {
		super.onWallRefreshComplete(wall);
		if (wall != null) {
			bindData();
		} else {
			sendToLogIn();
		}
	}

	@Override
	public void onLoginListenerComplete(LoginResponse loginResponse) {
		super.onLoginListenerComplete(loginResponse);
		if (saveAfterLogin) {
			saveAfterLogin = false;
			saveProfile();
		} else {
			refreshData();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			startActivity(VingApp.getVingHomeIntent(this));
		} else if (itemId == R.id.settings) {
			startActivity(new Intent(this, VingAppPreferencesActivity.class));
		} else if (itemId == R.id.about) {
			showAboutDialog();
		} else if (itemId == R.id.logout) {
			VingApp.logOut(this);
			sendToLogInQuit();
		} else if (itemId == R.id.menu_record) {
			beginCaptureActivity();
		} else if (itemId == R.id.menu_vingers) {
			startActivity(FriendManagementActivity.createIntent(this));
		} else if (itemId == R.id.menu_vingers_add) {
			Intent intent = new Intent(this, FriendManagementAddActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (itemId == R.id.menu_refresh) {
			loadingProgress.setVisibility(View.VISIBLE);
			refreshData();
		} else {
			return false;
		}
		return true;
	}
}

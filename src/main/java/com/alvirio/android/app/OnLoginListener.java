package com.alvirio.android.app;

import com.alvirio.android.data.LoginResponse;

/**
 * Listener for getting the LoginResponse 
 * object.
 */
public interface OnLoginListener {
	/**
	 * Receives the LoginResponse when a login attempt completes.
	 */
	public void onLoginListenerComplete(LoginResponse loginResponse);
}

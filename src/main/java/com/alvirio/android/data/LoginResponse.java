package com.alvirio.android.data;

/**
 * Login result. The constructors are package-private, so only com.alvirio.android.data creates it.
 * hashedPassword is readable both as a public field and through its getter.
 */
public class LoginResponse
{
	private boolean isSuccess;
	public String hashedPassword;
	private String sessionCookie;
	
	LoginResponse() {}
	
	LoginResponse(boolean isSuccess, String hashedPassword, String sessionCookie) {
		this.setSuccess(isSuccess);
        this.setHashedPassword(hashedPassword);
        this.setSessionCookie(sessionCookie);
    }

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getHashedPassword() {
		return hashedPassword;
	}

	public void setHashedPassword(String hashedPassword) {
		this.hashedPassword = hashedPassword;
	}

	public String getSessionCookie() {
		return sessionCookie;
	}

	public void setSessionCookie(String sessionCookie) {
		this.sessionCookie = sessionCookie;
	}
}

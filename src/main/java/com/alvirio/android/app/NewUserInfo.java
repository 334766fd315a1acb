package com.alvirio.android.app;

/** 
 * This class is used to display instructions to the user
 * in the getting started screen.
 */
public class NewUserInfo {
	public int userInstructionsImage; 
	public String userInstructions; 
	
	/**
	 * This leaves the image at 0 and the text null. Both fields are public and can be set
	 * directly.
	 */
	public NewUserInfo() {
		super();
	}
	
	public NewUserInfo(int userInstructionsImage, String userInstructions) {
		super();
		this.userInstructionsImage = userInstructionsImage;
		this.userInstructions = userInstructions;
	}
}

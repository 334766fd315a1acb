/*
 * Profile record for one user: name, email, id, a second id used for friend requests, a friendship
 * flag, and a picture kept both as a Bitmap and as a file name. It only stores and returns values.
 */
package com.alvirio.android.data;

import android.graphics.Bitmap;

public class VingUser
{
	private String username;
	private String emailAddress;
	/**
	 * The decoded bitmap and the file name are set independently; nothing keeps them in step.
	 */
	private Bitmap profilePicture;
	private String profilePictureFileName;
	private int vingUserID;
	/**
	 * Separate from vingUserID, and nothing here keeps the two ids in step.
	 */
	private int vingUserIDFriendRequest;
	private boolean isFriend;
	

	public int getVingUserID()
	{
		return vingUserID;
	}

	public void setVingUserID(int vingUserID)
	{
		this.vingUserID = vingUserID;
	}
	
	public int getVingUserIDFriendRequest()
	{
		return vingUserIDFriendRequest;
	}

	public void setVingUserIDFriendRequest(int vingUserIDFriendRequest)
	{
		this.vingUserIDFriendRequest = vingUserIDFriendRequest;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public String getProfilePictureFileName()
	{
		return profilePictureFileName;
	}

	public void setProfilePictureFileName(String profilePictureFileName)
	{
		this.profilePictureFileName = profilePictureFileName;
	}
	
	public Bitmap getProfilePicture()
	{
		return profilePicture;
	}

	public void setProfilePicture(Bitmap profilePicture)
	{
		this.profilePicture = profilePicture;
	}
	
	public boolean isFriend()
	{
		return isFriend;
	}

	public void setFriend(boolean isFriend)
	{
		this.isFriend = isFriend;
	}
}

/*
 * The signed-in user's wall: lists of posts, the profile and the friend lists, all as public
 * fields.
 */
package com.alvirio.android.data;

import java.util.List;

public class VingWall
{
	public List<Ving> vings;
	public List<Ving> vingsPublic;
	public List<Ving> vingsUser;
	/**
	 * The about dialog reads the first entry as the current user.
	 */
	public List<VingUser> profile;
	public List<VingUser> friends;
	public List<VingUser> friendsRequested;
	public List<VingUser> friendsPending;
	public List<VingUser> friendsSuggest;
}

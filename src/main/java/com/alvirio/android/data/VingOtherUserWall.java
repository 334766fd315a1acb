/*
 * Another user's wall: their profile entries and their posts, held as public lists.
 */
package com.alvirio.android.data;

import java.util.List;

public class VingOtherUserWall
{
	public List<VingUser> profileOtherUser;
	public List<Ving> vingsOtherUser;
}

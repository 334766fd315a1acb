/*
 * Holds friend-search results as a public list of matching users.
 */
package com.alvirio.android.data;

import java.util.List;

public class VingFriendSearch
{
	public List<VingUser> friendSearch;
}

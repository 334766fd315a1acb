/*
 * User wall, held as a single public list of the user's posts.
 */
package com.alvirio.android.data;

import java.util.List;

public class VingUserWall
{
	public List<Ving> vingsUser;
}

/*
 * Public wall, held as a single public list of posts.
 */
package com.alvirio.android.data;

import java.util.List;

public class VingPublicWall
{
	public List<Ving> vingsPublic;
}

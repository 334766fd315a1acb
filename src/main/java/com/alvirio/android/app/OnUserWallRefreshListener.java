package com.alvirio.android.app;

import com.alvirio.android.data.VingUserWall;

/**
 * Listener for getting the VingUserWall object.
 */
public interface OnUserWallRefreshListener {
	/**
	 * Receives the VingUserWall when the user's own wall refresh completes.
	 */
	public void onUserWallRefreshComplete(VingUserWall vingWall);
}

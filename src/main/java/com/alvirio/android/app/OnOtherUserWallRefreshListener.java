package com.alvirio.android.app;

import com.alvirio.android.data.VingOtherUserWall;

/**
 * Listener for getting the VingOtherUserWall object.
 */
public interface OnOtherUserWallRefreshListener {
	/**
	 * Receives the VingOtherUserWall when another user's wall refresh completes.
	 */
	public void onOtherUserWallRefreshComplete(VingOtherUserWall vingWall);
}

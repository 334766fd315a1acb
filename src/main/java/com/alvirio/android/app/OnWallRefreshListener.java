package com.alvirio.android.app;

import com.alvirio.android.data.VingWall;

/**
 * Listener for getting the VingWall object.
 */
public interface OnWallRefreshListener {
	/**
	 * Receives the VingWall when a wall refresh completes.
	 */
	public void onWallRefreshComplete(VingWall vingWall);
}

package com.alvirio.android.app;

import com.alvirio.android.data.VingPublicWall;

/**
 * Listener for getting the VingPublicWall object.
 */
public interface OnPublicWallRefreshListener {
	/**
	 * Receives the VingPublicWall when a public wall refresh completes.
	 */
	public void onPublicWallRefreshComplete(VingPublicWall vingWall);
}

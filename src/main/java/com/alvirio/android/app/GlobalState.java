/*
 * Keeps application-wide values in memory on the Application object, so a component that reaches
 * it can read what another stored. Every field is a private value behind a plain getter and setter
 * pair, with no checks, conversions or synchronization. Callers must agree among themselves on
 * what the int codes mean. Nothing is persisted: each field starts at its Java default (null, 0,
 * 0.0f or false) until a setter runs, and it is lost when the process ends.
 */
package com.alvirio.android.app;

import android.app.Application;

import com.alvirio.android.data.Ving;

public class GlobalState extends Application {
	private Ving vingParent; // Parent of the current Ving in use
	private int playVingID; // Play Ving ID
	private int playMode; // Play Mode
	private int wallRefreshIndicator; // Wall Refresh Indicator
	private int scrollPosition; // Save scroll position
	private int scrollPositionB; // Save scroll position
	private int scrollPositionC; // Save scroll position
	private int scrollPositionOther; // Save scroll position
	private int lastPage; // Save last user page visited
	private int currentPage; // Save current user page
	private boolean orientationChanged; // Determine if orientation has changed
	private boolean newUser; // Determine if the user is new
	private int recorderRedirect; // Determine how the user got routed to the recorder
	private int screenSize; // Determine screen size
	/**
	 * Kept as a float, unlike the other screen values, so a fractional density is not truncated.
	 */
	private float screenDensity; // Determine screen density 
	/**
	 * Width and height stay 0 until a caller sets them, so readers must allow for 0.
	 */
	private int displayWidth;
	private int displayHeight; 
	
	/**
	 * Getter and setter names do not follow one pattern: this getter is getParentVing while its
	 * setter is setvingParent, so search for both forms when renaming.
	 */
	public Ving getParentVing() {
		return vingParent;
	}

	public void setvingParent(Ving vingParent) {
		this.vingParent = vingParent;
	}
	
	public int getplayVingID() {
		return playVingID;
	}

	public void setplayVingID(int playVingID) {
		this.playVingID = playVingID;
	}
	
	public int getplayMode() {
		return playMode;
	}

	public void setplayMode(int playMode) {
		this.playMode = playMode;
	}
	
	public int getwallRefreshIndicator() {
		return wallRefreshIndicator;
	}

	public void setwallRefreshIndicator(int wallRefreshIndicator) {
		this.wallRefreshIndicator = wallRefreshIndicator;
	}
	
	
	/**
	 * Scroll getters capitalize the field name (getScrollPosition) while their setters do not
	 * (setscrollPosition). The four scroll fields are independent slots, so setting one leaves the
	 * others unchanged.
	 */
	public int getScrollPosition() {
		return scrollPosition;
	}

	public void setscrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}
	
	public int getScrollPositionB() {
		return scrollPositionB;
	}

	public void setscrollPositionB(int scrollPositionB) {
		this.scrollPositionB = scrollPositionB;
	}
	
	public int getScrollPositionC() {
		return scrollPositionC;
	}

	public void setscrollPositionC(int scrollPositionC) {
		this.scrollPositionC = scrollPositionC;
	}
	
	public int getScrollPositionOther() {
		return scrollPositionOther;
	}

	public void setscrollPositionOther(int scrollPositionOther) {
		this.scrollPositionOther = scrollPositionOther;
	}
	
	public int getlastPage() {
		return lastPage;
	}

	public void setlastPage(int lastPage) {
		this.lastPage = lastPage;
	}
	
	public int getcurrentPage() {
		return currentPage;
	}

	public void setcurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	
	public boolean getorientationChanged() {
		return orientationChanged;
	}

	public void setorientationChanged(boolean orientationChanged) {
		this.orientationChanged = orientationChanged;
	}

	public boolean getnewUser() {
		return newUser;
	}

	public void setnewUser(boolean newUser) {
		this.newUser = newUser;
	}
	
	public int getrecorderRedirect() {
		return recorderRedirect;
	}

	public void setrecorderRedirect(int recorderRedirect) {
		this.recorderRedirect = recorderRedirect;
	}

	public int getscreenSize() {
		return screenSize;
	}

	public void setscreenSize(int screenSize) {
		this.screenSize = screenSize;
	}
	
	public float getscreenDensity() {
		return screenDensity;
	}

	public void setscreenDensity(float screenDensity) {
		this.screenDensity = screenDensity;
	}
	
	public int getdisplayWidth() {
		return displayWidth;
	}

	public void setdisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}
	
	public int getdisplayHeight() {
		return displayHeight;
	}

	public void setdisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
}

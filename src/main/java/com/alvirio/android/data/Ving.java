/*
 * Holds one video post: its ids, counters, integer flags, date strings, author, thumbnail and an
 * optional array of child posts. toArray and hasNewVings look only at this post and its direct
 * children, never deeper levels. Both treat a null child array the same as an empty one.
 */
package com.alvirio.android.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Ving
{
	private int vingID;
	private int vingUserID;
	private int publicVing;
	private int privateVing;
	private int publicWallVing;
	
	private int vingViews;
	private String title;
	/**
	 * Dates are kept as the strings they were given; nothing here parses them.
	 */
	private String createDate;
	private String expireDate;
	private int expireFlag;
	private int vingType;
	private int vingSave;
	private int vingSubscribe;
	private int parentVingID;
	private int vingBackCount;
	private int vingBackCountNew;
	private boolean isNew;
	private boolean isPlaying;
	
	/**
	 * May be null; toArray and hasNewVings take that to mean no children.
	 */
	private Ving[] childVings;
	
	private VingUser user;
	/**
	 * The decoded image and its file name are stored separately, and setting one leaves the other
	 * unchanged.
	 */
	private Bitmap vingThumbnail;
	private String vingThumbnailFileName;
	
	
	public int getVingID() {
		return vingID;
	}

	public void setVingID(int vingID) {
		this.vingID = vingID;
	}

	public int getVingUserID() {
		return vingUserID;
	}

	public void setVingUserID(int vingUserID) {
		this.vingUserID = vingUserID;
	}

	public int getPublicVing() {
		return publicVing;
	}

	public void setPublicVing(int publicVing) {
		this.publicVing = publicVing;
	}

	public int getPublicWallVing() {
		return publicWallVing;
	}

	public void setPublicWallVing(int publicWallVing) {
		this.publicWallVing = publicWallVing;
	}

	public int getPrivateVing() {
		return privateVing;
	}

	public void setPrivateVing(int privateVing) {
		this.privateVing = privateVing;
	}

	public int getVingViews() {
		return vingViews;
	}

	public void setVingViews(int vingViews) {
		this.vingViews = vingViews;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getCreateDate() {
		return createDate;
	}
	
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	
	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public int getExpireFlag() {
		return expireFlag;
	}

	public void setExpireFlag(int expireFlag) {
		this.expireFlag = expireFlag;
	}

	public int getVingType() {
		return vingType;
	}

	public void setVingType(int vingType) {
		this.vingType = vingType;
	}

	public int getVingSave() {
		return vingSave;
	}

	public void setVingSave(int vingSave) {
		this.vingSave = vingSave;
	}

	public int getVingSubscribe() {
		return vingSubscribe;
	}

	public void setVingSubscribe(int vingSubscribe) {
		this.vingSubscribe = vingSubscribe;
	}

	public int getVingBackCount() {
		return vingBackCount;
	}

	public void setVingBackCount(int vingBackCount) {
		this.vingBackCount = vingBackCount;
	}

	public int getVingBackCountNew() {
		return vingBackCountNew;
	}

	public void setVingBackCountNew(int vingBackCountNew) {
		this.vingBackCountNew = vingBackCountNew;
	}

	public int getParentVingID() {
		return parentVingID;
	}

	public void setParentVingID(int parentVingID) {
		this.parentVingID = parentVingID;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	

	public VingUser getUser()
	{
		return user;
	}
	
	public void setUser(VingUser user)
	{
		this.user = user;
	}

	public Ving[] getChildVings()
	{
		return childVings;
	}

	public void setChildVings(Ving[] childVings)
	{
		this.childVings = childVings;
	}

	public Bitmap getVingThumbnail() {
		return vingThumbnail;
	}

	public void setVingThumbnail(Bitmap vingThumbnail) {
		this.vingThumbnail = vingThumbnail;
	}
	
	public String getVingThumbnailFileName() {
		return vingThumbnailFileName;
	}

	public void setVingThumbnailFileName(String vingThumbnailFileName) {
		this.vingThumbnailFileName = vingThumbnailFileName;
	}

	/**
	 * Builds a play list with this post first, then the children in array order. For example, a
	 * post with two children gives an array of length 3, and one with null or empty children gives
	 * length 1.
	 */
	public Ving[] toArray()
	{
		List<Ving> playList = new ArrayList<Ving>();
		playList.add(this);
		if (getChildVings() != null && getChildVings().length != 0)
		{		
			for(Ving v : getChildVings())
			{
				playList.add(v);
			}
			return playList.toArray(new Ving[0]);
		}
		else
		{
			return playList.toArray(new Ving[0]);
		}
	}

	/**
	 * True if this post is new; otherwise true if any direct child is new. The children's own
	 * children are not checked.
	 */
	public boolean hasNewVings()
	{
		if (isNew())
		{
			return true;
		}
		
		else if (getChildVings() != null && getChildVings().length != 0)
		{
			for(Ving v : getChildVings())
			{
				if (v.isNew()) return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}
	
}

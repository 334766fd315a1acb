package com.alvirio.android.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The first visible row of each wall page, saved and restored by ViewPagerAdapter.
 */
public class ScrollState implements Parcelable {

	private final int[] scrollPos;

	public ScrollState(int[] scrollPos) {
		this.scrollPos = scrollPos;
	}

	public int[] getScrollPos() {
		return scrollPos;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeIntArray(scrollPos);
	}

	public static final Parcelable.Creator<ScrollState> CREATOR = new Parcelable.Creator<ScrollState>() {
		public ScrollState createFromParcel(Parcel in) {
			return new ScrollState(in.createIntArray());
		}

		public ScrollState[] newArray(int size) {
			return new ScrollState[size];
		}
	};
}

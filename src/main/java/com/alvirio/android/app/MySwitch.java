package com.alvirio.android.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch whose clicks can be locked while its other state has nothing to show.
 */
public class MySwitch extends Switch {

	/**
	 * Told of an attempt to change the switch.
	 */
	public interface OnChangeAttemptListener {
		void onChangeAttempted(boolean isChecked);
	}

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableClick() {
		setClickable(true);
	}

	public void disableClick() {
		setClickable(false);
	}
}

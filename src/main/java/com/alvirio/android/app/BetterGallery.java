package com.alvirio.android.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal strip of a ving's replies.
 */
@SuppressWarnings("deprecation")
public class BetterGallery extends Gallery {

	public BetterGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

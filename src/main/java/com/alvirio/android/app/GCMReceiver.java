/*
 * Routes GCM broadcasts to the intent service whose class name is stored in the gcm_service_class
 * string resource.
 */
package com.alvirio.android.app;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.alvirio.android.R;

public class GCMReceiver extends GCMBroadcastReceiver {
	
	private final static String TAG = "GCMReceiver";
	
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getString(R.string.gcm_service_class);
    }
}

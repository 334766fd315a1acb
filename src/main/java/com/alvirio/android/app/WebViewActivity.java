/*
 * Shows one web page. A caller stores the address in the static urlField and starts the activity;
 * onCreate styles the action bar and loads that address, and links tapped in the page load in the
 * same WebView. With no address set, the activity finishes at once.
 */
package com.alvirio.android.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alvirio.android.R;

public class WebViewActivity extends SherlockActivity {
	
	private WebView webView;
	private TextView mAppName;
    private boolean showHomeUp = true;
  	/**
  	 * Set by the caller before startActivity and read in onCreate. It is not cleared afterwards,
  	 * so a later launch without a new value reopens the last address.
  	 */
  	public static String urlField;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.webview_viewer);

    	ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_action_bar_gradient_bak));
    	ab.setIcon(R.drawable.ving_home_logo);
    	// The Up arrow appears only for a logged-in user; onOptionsItemSelected applies the same
    	// check.
    	if (VingApp.isLoggedIn(this))
    	{
    		ab.setDisplayHomeAsUpEnabled(showHomeUp);
    	}
    	
    	// The lookup returns 0 when the platform has no such title view, and the ActionBarSherlock
    	// title view is used instead.
    	int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (titleId == 0) {
		    titleId = R.id.abs__action_bar_title;
		}
		mAppName = (TextView)findViewById(titleId);
		
		Typeface face = Typeface.createFromAsset(this.getAssets(),
                "fonts/segoeprint.ttf");
		
		mAppName.setTypeface(face);
		
		
        
    	webView = (WebView) findViewById(R.id.webview_component);
        
    	if(urlField == null)
    	{
    		finish();
    	}
    	else
    	{
    		openURL();
    		webView.setWebViewClient(new MyWebViewClient());
    	}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home: go to the home screen.
		case android.R.id.home:
			if (VingApp.isLoggedIn(this))
			{
		    	Intent i = new Intent(this, VingHomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(i);
		    }
			return true;
		}
		return false;
	}
    
    /**
     * Returning true after loadUrl keeps each followed link inside this WebView rather than
     * handing it to another app.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    private void openURL() {
        webView.loadUrl(urlField);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }  
}

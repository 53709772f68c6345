/*
 * Shows a locally bundled consent page in a WebView and turns clicks on its approval or denial
 * links into an activity result. The WebViewClient checks the last path segment of each navigation
 * URL. On a match, it posts a task to the Handler created in onCreate; that task sets RESULT_OK
 * with a boolean extra under PRIVACY_INTENT_CHOICE and finishes the activity. Any other URL loads
 * normally inside the WebView, and Back steps through the page history before leaving the
 * activity.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdsPrivacyActivity extends Activity {
	
	/**
	 * Compared with the last URL segment, so a link ending in /onApprovalClick counts as approval.
	 */
	private static final String APPROVAL_HREF = "onApprovalClick";
	private static final String APPROVAL_BUTTON_ID = "approval";
	
	private static final String DENIAL_HREF = "onDenialClick";
	private static final String DENIAL_BUTTON_ID = "denial";
	
	public static final String PRIVACY_INTENT_CHOICE = "PRIVACY_INTENT_CHOICE";
	
	private WebView mWebView;
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		this.setContentView(R.layout.ads_privacy);
		mHandler = new Handler();
		
		mWebView = (WebView)this.findViewById(R.id.webview_privacy_choice);
		
		mWebView.setWebViewClient(new WebViewClient() {
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    		    	
		    	// Java's split drops trailing empty strings, so "a/b/onDenialClick/" still ends in
		    	// "onDenialClick"; a URL of just "/" gives an empty array and action stays "".
		    	String[] tokens = url.split("/");
		    	String action = "";
		    	
		    	if (tokens.length > 0)
		    		action = tokens[tokens.length-1];

		    	if (action.equals(APPROVAL_HREF)) {
		    		onApprovalButtonPressed();
		    		return true;
				}
				else if (action.equals(DENIAL_HREF)) {
					onDenialButtonPressed();
		    		return true;
				}

		    	// Returning false lets the WebView load every other URL itself.
		    	return false;
		    }
		});
        
		String url = this.getResources().getString(R.string.consent_local_url);		
        mWebView.loadUrl(url);
	}
	
	private void onApprovalButtonPressed(){
		if (mHandler != null) {
			// Posting makes closeInteraction run as its own main-loop task after
			// shouldOverrideUrlLoading has returned.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					closeInteraction(true);					
				}
			});
		}
	}
	
	private void onDenialButtonPressed(){		
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					closeInteraction(false);					
				}
			});
		}
	}
	
	/**
	 * A null consent omits the extra, so the caller gets RESULT_OK with no choice; both callers
	 * here pass a non-null value.
	 */
	private void closeInteraction(Boolean consent){
		
		Intent resultIntent = new Intent();
		
		if(consent != null)
			resultIntent.putExtra(PRIVACY_INTENT_CHOICE,  consent.booleanValue());	    
	    
	    this.setResult(Activity.RESULT_OK, resultIntent);		    
	    this.finish();
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
}

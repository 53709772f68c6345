/*
 * Loads the URL from the "uri" intent extra into a WebView; the back button label and the title
 * also come from extras. A non-cancelable horizontal progress dialog follows the WebChromeClient's
 * progress and closes at 100. Separately, MyWebViewClient shows a timeout toast if no page has
 * finished within TIMEOUT_VALUE ms of a page starting. onStart and onStop report the visible
 * period to Trace.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;

public class CustomWebView extends Activity {
    private static final String TAG = "CustomWebView";

    private ProgressDialog progressDialog;
    /**
     * Delay in ms used by MyWebViewClient's no-argument constructor.
     */
    private static final int TIMEOUT_VALUE = 20000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotel_booking_webview);

        Intent intent = getIntent();
        String urlBooking= intent.getStringExtra("uri");
        Button backButton=(Button)findViewById(R.id.backButton);
        backButton.setText(intent.getStringExtra("back"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView=(TextView)findViewById(R.id.main_title);
        textView.setText(intent.getStringExtra("title"));

        final WebView webView = (WebView) findViewById(R.id.webview_hotel_booking);

        // Create progress bar
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Loading...");
        // Not cancelable, so the back key cannot close it; only reaching 100 progress or the
        // timeout check dismisses it.
        progressDialog.setCancelable(false);

        // setWebContentsDebuggingEnabled exists only from API 19, hence the version check;
        // debugging follows the build's DEBUG_MODE flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int newProgress)
            {
                progressDialog.setProgress(newProgress);
                if (newProgress >= 100)
                    progressDialog.dismiss();
            }
        });
        // Set the MyWebViewClient.
        webView.setWebViewClient(new MyWebViewClient());
        progressDialog.show();
        webView.loadUrl(urlBooking);
    }
    @Override
    protected void onStart() {
        super.onStart();
        Trace.sendAnalyticsActivityStart(this);
    }


    @Override
    protected void onStop() {
        Trace.sendAnalyticsActivityStop(this);
        super.onStop();
    }


    public class MyWebViewClient extends WebViewClient
    {
        private final int timeout_ms;
        /**
         * Starts true and is cleared by onPageFinished; the delayed check posted in onPageStarted
         * reports a timeout only while it is still true.
         */
        private boolean timeout;

        public MyWebViewClient()
        {
            this(TIMEOUT_VALUE);
        }

        public MyWebViewClient(int timeout_ms)
        {
            this.timeout_ms = timeout_ms;
            timeout = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The check only reads the flag and closes the dialog; it does not stop the page from
            // loading.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (timeout) {
                        Consts.LogE(TAG, "Timeout of " + timeout_ms + " ms occurs");
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(CustomWebView.this, R.string.connectiontimeout, Toast.LENGTH_SHORT).show();
                    }

                }
            }, timeout_ms);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            timeout = false;
        }

        /**
         * Logs the error and shows its description in a toast, but leaves the progress dialog
         * open.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Consts.LogE("WebView", "Error number " + errorCode + " occurs: " + description + ". Load URL: " + failingUrl);
            Toast.makeText(CustomWebView.this, "Sorry, An error occurs!" + description, Toast.LENGTH_SHORT).show();
        }
    }
}

package com.prilevel.aroundme.consent;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilevel.aroundme.R;
import com.prilevel.consts.Consts;

import java.net.URL;

/**
 * Dialog showing the local consent page (R.string.consent_local_url) in a WebView. load() loads
 * the page and reports onConsentFormLoaded when it has finished; show() opens the dialog. The
 * page's links onApprovalClick and onDenialClick close it with EXPLICIT_YES or EXPLICIT_NO, its
 * privacyPolicy link opens the privacy URL, and cancelling closes it with UNKNOWN.
 */
public class ConsentFormDialog extends Dialog {
    private static final String TAG = "ConsentFormDialog";

    private static final String APPROVAL_HREF = "onApprovalClick";
    private static final String DENIAL_HREF = "onDenialClick";
    private static final String PRIVACY_HREF = "privacyPolicy";

    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final WebView webView;

    /**
     * Set by onReceivedError, so the onPageFinished that follows an error does not report the
     * form as loaded.
     */
    private boolean loadError;
    private boolean loaded;

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public ConsentFormDialog build() {
            return new ConsentFormDialog(context, privacyUrl, listener);
        }
    }

    private ConsentFormDialog(Context context, URL privacyUrl, ConsentFormListener listener) {
        super(context);
        this.privacyUrl = privacyUrl;
        // Without a listener the events go to the empty defaults.
        this.listener = listener != null ? listener : new ConsentFormListener() {};

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webView = new WebView(getContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page's links are told apart by the last path segment, as in
                // AdsPrivacyActivity.
                String[] tokens = url.split("/");
                String action = "";

                if (tokens.length > 0)
                    action = tokens[tokens.length - 1];

                if (action.equals(APPROVAL_HREF)) {
                    close(ConsentStatus.EXPLICIT_YES, false);
                    return true;
                } else if (action.equals(DENIAL_HREF)) {
                    close(ConsentStatus.EXPLICIT_NO, false);
                    return true;
                } else if (action.equals(PRIVACY_HREF)) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(ConsentFormDialog.this.privacyUrl.toString())));
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Consts.LogD(TAG, "onPageFinished: " + url);
                if (loadError || loaded)
                    return;
                loaded = true;
                ConsentFormDialog.this.listener.onConsentFormLoaded();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Consts.LogE(TAG, "onReceivedError: " + errorCode + " " + description + " " + failingUrl);
                loadError = true;
                ConsentFormDialog.this.listener.onConsentFormError(description);
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Back or a touch outside cancels the form.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ConsentFormDialog.this.listener.onConsentFormClosed(ConsentStatus.UNKNOWN, true);
            }
        });
    }

    /**
     * Loads the consent page; the WebViewClient then reports onConsentFormLoaded or
     * onConsentFormError.
     */
    public void load() {
        loadError = false;
        loaded = false;
        webView.loadUrl(getContext().getString(R.string.consent_local_url));
    }

    @Override
    public void show() {
        super.show();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listener.onConsentFormOpened();
    }

    private void close(ConsentStatus consentStatus, boolean userCanceled) {
        dismiss();
        listener.onConsentFormClosed(consentStatus, userCanceled);
    }
}

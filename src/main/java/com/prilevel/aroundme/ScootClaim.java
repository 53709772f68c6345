package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prilevel.consts.Consts;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Claim-your-business screen, started by DetailPageClaim with the "scootAdvertId" (long) and
 * "title" (CharSequence) extras. Its button opens the claim page of the Telegate server in
 * CustomWebView.
 */
public class ScootClaim extends Activity {
	private static final String TAG = "ScootClaim";

	private static final String claimPath = "/claim";
	/**
	 * Used only when the preference value fails to parse as a URI. Only scheme and authority come
	 * from preferences; the path stays fixed.
	 */
	private String claimScheme = "https";
	private String claimAuthority = "venue-edit.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scoot_claim);
		setTitle(R.string.claim_title);

		Intent intent = getIntent();
		final long scootAdvertId = intent.getLongExtra("scootAdvertId", 0);
		// The title is put as a CharSequence, so it is read as one.
		final CharSequence title = intent.getCharSequenceExtra("title");

		// The back button names the detail page it returns to.
		Button back = (Button) findViewById(R.id.backButton);
		back.setText(title);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView text = (TextView) findViewById(R.id.claim_text);
		text.setText(getString(R.string.claim_text, title, scootAdvertId));

		final String telegatePref = PrefsUtils.getStringFromPreference(R.string.pref_Telegate_key, this, R.string.pref_Telegate_def);
		URI telegateUri = null;
		try {
			telegateUri = new URI(telegatePref);
		} catch (URISyntaxException e) {
			Consts.LogE(TAG, "URISyntaxException: "+e.getMessage());
		}
		if (telegateUri != null) {
			claimScheme = telegateUri.getScheme();
			claimAuthority = telegateUri.getAuthority();
		}

		final String query = "scootAdvertId="+scootAdvertId+
				"&amii="+AroundMeApplication.getInstance().getExtraParam();

		findViewById(R.id.claim_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URI uri = null;
				try {
					uri = new URI(claimScheme, claimAuthority, claimPath, query, null);
				} catch (URISyntaxException e) {
					Consts.LogE(TAG, "URISyntaxException: "+e.getMessage());
				}
				// If the URI cannot be built, the click does nothing.
				if (uri == null) return;
				final String link = uri.toASCIIString();
				Consts.LogV(TAG, link);

				Intent i = new Intent(ScootClaim.this, CustomWebView.class);
				i.putExtra("back", getString(R.string.claim_title));
				i.putExtra("title", String.valueOf(title));
				i.putExtra("uri", link);
				startActivityForResult(i, 1);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Plays the reverse slide when returning from the claim page.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}

/*
 * Collects a place name and type from the user and submits them, with the current location, as a
 * GET request to a configurable backend. The constructor sets a default scheme and host, and
 * onCreate replaces them with the URI stored in preferences whenever that value parses. Pressing
 * send, or the keyboard's send action, shows a progress dialog, builds the URL in getQuery and
 * starts CustomAsyncTaskV3, which reports back through onTaskCompleted. That callback picks a
 * result dialog, and createAndShowDialog dismisses the progress dialog before showing it.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AlertDialogUtils;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONObject;

public class GooglePlaceAddActivity extends Activity implements
		View.OnClickListener, OnTaskCompleted {

	private static final String TAG = "GooglePlaceAddActivity";

	private Context context;

	private ProgressDialog progressDialog;

	private Spinner spinnerType;
	private String[] typeArray;

	private EditText placeName;

	private Resources resources;

	private static final int REMOTE_CALL_OK = 1;
	private static final int REMOTE_CALL_ERROR = 2;
	private static final int BLANK_TEXT = 3;

	private String scheme;
	private String authority;

	private final static String path = "/v1/addplace";

	public GooglePlaceAddActivity() {
		scheme = "https";
		authority = "aroundme-db-beta.herokuapp.com";
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.google_place_add);
		
		Button btnSend = (Button) findViewById(R.id.btn_google_place_send);
		placeName = (EditText) findViewById(R.id.edittxt_google_place_name);

		Button backButton = (Button) findViewById(R.id.backButton);
		spinnerType = (Spinner) findViewById(R.id.spinner_google_place_type);

		resources = getResources();
		context = getApplicationContext();

		typeArray = resources.getStringArray(R.array.google_place_type_array_key);

		String betadburi = PrefsUtils.getStringFromPreference(R.string.pref_Betadb_key, context, R.string.pref_Betadb_def);

		URI ubeta = null;
		try {
			ubeta = new URI(betadburi);
		} catch (URISyntaxException e) {
			Consts.LogE(TAG,"URISyntaxException: " + e.getMessage());
		}

		// If the stored value fails to parse, the constructor defaults for scheme and authority
		// stay in effect.
		if (ubeta != null) {
			scheme = ubeta.getScheme();
			authority = ubeta.getAuthority();
		}

		placeName.setImeOptions(EditorInfo.IME_ACTION_SEND);
		placeName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning true consumes the send action; any other editor action falls through
				// to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
                    //Hide the keyboard and send
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(placeName.getWindowToken(), 0);
					
					// Routes through onClick so keyboard and button submissions share the same
					// empty-name check and request flow; an empty name starts nothing.
					btnSend.performClick();
					
					return true;
				}
				return false;
			}
		});

		btnSend.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
    protected void onStart() {
        super.onStart();
        
        Trace.sendAnalyticsActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        Trace.sendAnalyticsActivityStop(this);
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_google_place_send:
			if (placeName.getText().toString().length() != 0) {
				
				setProgressBarIndeterminateVisibility(true);
				progressDialog = ProgressDialog.show(this, resources
						.getString(R.string.pleasewait), resources
						.getString(R.string.downloading), true);
	
				String queryCall = getQuery();
				// getQuery returns null only when the endpoint URI can't be built, and then no
				// request is started.
				if (queryCall != null) new CustomAsyncTaskV3(this).start(queryCall);
        	}
			break;
		case R.id.backButton:
			finish();
			break;
		}

	}

	private String getQuery() {
		String query = null;

		double lat = LocationInfo.getLocationInfo().getLocation().getLatitude();
		double lon = LocationInfo.getLocationInfo().getLocation().getLongitude();
		float accuracy = LocationInfo.getLocationInfo().getLocation().getAccuracy();
		
		// Location reports 0 when it has no accuracy, so a 1000 m radius is sent instead; as a
		// float it is written as "accuracy=1000.0".
		if (accuracy == 0) {
			accuracy = 1000;
		}

		String name = placeName.getText().toString();
		
		String language = Locale.getDefault().getLanguage();

		int selection = spinnerType.getSelectedItemPosition();
		// The spinner position indexes the type array resource directly, so the spinner's entries
		// must line up with google_place_type_array_key; the chosen value is appended without
		// escaping.
		String type = typeArray[selection];

		// The name is escaped, so an "&" or "=" in it stays part of the name; a space in it becomes
		// %20.
		query = "lat=" + lat + "&" + "lon=" + lon + "&" + "name=" + Uri.encode(name) + "&"
				+ "accuracy=" + accuracy + "&" + "language=" + language + "&"
				+ "types=" + type;
		
		URI googlePlaceCall;
		try {
			// The query is escaped already; the constructor would quote its "%" again.
			googlePlaceCall = new URI(scheme, authority, path, null, null);
		} catch (URISyntaxException e) {
			return null;		
		}

		return googlePlaceCall.toASCIIString() + "?" + query;		
	}

	@Override
	public void onTaskCompleted(JSONObject result, Consts.ErrorCode errorCode) {
		
		Consts.LogV(TAG,"onTaskCompleted: " + result);
		
		if (result != null) {
			// Only the status field of the result decides the dialog: 200 means success. Any other
			// value, a missing field (read as 0) or a null result shows the error dialog, and
			// errorCode is not consulted.
			int httpStatus = result.optInt("status");
			if (httpStatus == 200) {
				createAndShowDialog(REMOTE_CALL_OK);
			} else {
				createAndShowDialog(REMOTE_CALL_ERROR);
			}
		} else {
			createAndShowDialog(REMOTE_CALL_ERROR);
		}
	}

	/**
	 * Maps a dialog code to its message and shows a dialog that can't be cancelled, so the user
	 * must press OK; only the success dialog then closes the activity, leaving the form open after
	 * an error.
	 */
	private void createAndShowDialog(final int errorDialog) {
		AlertDialog.Builder builder = AlertDialogUtils.builder(GooglePlaceAddActivity.this);

		String display_message = null;

		if (errorDialog == REMOTE_CALL_OK) {
			display_message = resources.getString(R.string.googleplaceaddsuccess);
		} else if (errorDialog == REMOTE_CALL_ERROR) {
			display_message = resources.getString(R.string.errorgoogleplaceadd);
		} else if (errorDialog == BLANK_TEXT) {
			display_message = resources.getString(R.string.placenamefieldcannotbeblank);
		}

		builder.setTitle("Add Place")
				.setMessage(display_message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (errorDialog == REMOTE_CALL_OK) {
									finish();
								}
							}
						});

		AlertDialog alert = builder.create();
		
		// The progress dialog opened in onClick is closed here, whatever the result.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		alert.show();
	}

}

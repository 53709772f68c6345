/*
 * Search text is submitted either by the keyboard's search action or by the search button, and
 * both go through search(); the back button only finishes. Analytics are told when the screen
 * starts and when it stops.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;

/**
 * Free-text search screen. Returns RESULT_OK with the Bundle extra "query" holding the String
 * "query", which AroundMe opens as a free search (request 18); the back button returns nothing.
 */
public class SearchActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SearchActivity";

	private EditText _searchTextField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		_searchTextField = (EditText) findViewById(R.id.search_query_text);
		_searchTextField.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							search();
							return true;
						}
						// Other editor actions are left to the default handling.
						return false;
					}
				}
			);

		findViewById(R.id.search_query_button).setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Trace.sendAnalyticsActivityStart(this);
	}

	@Override
	protected void onStop() {
		// Reported before super.onStop, mirroring onStart, which reports after super.onStart.
		Trace.sendAnalyticsActivityStop(this);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_query_button) {
			search();
		} else if (v.getId() == R.id.backButton) {
			finish();
		}
	}

	/**
	 * Returns the typed text, without surrounding spaces, to the caller. Empty text returns
	 * nothing and the screen stays.
	 */
	private void search() {
		String query = _searchTextField.getText().toString().trim();
		Consts.LogD(TAG, "search: " + query);
		// Text of only spaces trims to empty and is ignored too, so "   " keeps the screen open,
		// while "  pizza " returns "pizza".
		if (query.length() == 0) {
			return;
		}

		// The keyboard is closed first, since the screen finishes right after.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(_searchTextField.getWindowToken(), 0);

		Bundle result = new Bundle();
		result.putString("query", query);
		Intent intent = new Intent();
		intent.putExtra("query", result);
		// RESULT_OK is set only on this path; finishing from the back button leaves the default
		// RESULT_CANCELED.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}

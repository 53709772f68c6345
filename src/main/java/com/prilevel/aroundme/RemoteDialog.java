package com.prilevel.aroundme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.prilevel.consts.Consts;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Downloads the server's message for the user into the default preferences; showDialogIfNeeded
 * shows each message once.
 */
public class RemoteDialog implements OnTaskCompleted {
	private static final String TAG = "RemoteDialog";

	private static final String MESSAGE_ID_KEY = "RemoteDialogMessageId";
	private static final String MESSAGE_KEY = "RemoteDialogMessage";
	private static final String SHOWN_ID_KEY = "RemoteDialogShownId";

	private final Context context;

	public RemoteDialog(Context context) {
		this.context = context.getApplicationContext();
	}

	public void startDownload() {
		String server = RemoteSetting.serverBase(context);
		if (server == null) {
			return;
		}
		new CustomAsyncTaskV3(this).start(server + "/v1/message?lang=" + Locale.getDefault().getLanguage()
				+ "&amii=" + AroundMeApplication.getInstance().getExtraParam());
	}

	@Override
	public void onTaskCompleted(JSONObject aroundMeJSONResponse, Consts.ErrorCode errorCode) {
		if (errorCode != Consts.ErrorCode.OK || aroundMeJSONResponse == null) {
			Consts.LogD(TAG, "Message not downloaded: " + errorCode);
			return;
		}

		JSONObject result = aroundMeJSONResponse.optJSONObject("result");
		if (result == null) {
			Consts.LogD(TAG, "Message reply without result");
			return;
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (result.has("id") && result.has("message")) {
			Consts.LogD(TAG, "Message " + result.optString("id") + ": " + result.optString("message"));
			editor.putString(MESSAGE_ID_KEY, result.optString("id"))
				.putString(MESSAGE_KEY, result.optString("message"));
		} else {
			// The server has no message now, so a stored one that was not shown yet is dropped.
			Consts.LogD(TAG, "No message");
			editor.remove(MESSAGE_ID_KEY)
				.remove(MESSAGE_KEY);
		}
		editor.apply();
	}

	/**
	 * Shows the stored message (dialog 4) unless its id was already shown, and records the id, so
	 * each message is shown once.
	 */
	public static void showDialogIfNeeded(FragmentActivity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String id = preferences.getString(MESSAGE_ID_KEY, null);
		String message = preferences.getString(MESSAGE_KEY, null);
		if (id == null || message == null) {
			return;
		}
		if (id.equals(preferences.getString(SHOWN_ID_KEY, null))) {
			Consts.LogD(TAG, "Message " + id + " already shown");
			return;
		}

		preferences.edit()
			.putString(SHOWN_ID_KEY, id)
			.apply();

		// Its own tag keeps the dialogs that AroundMe shows under "dialog" from replacing it.
		MyAlertDialogFragment.newInstance(Consts.DIALOG_CUSTOM_MESSAGE, message, activity)
			.show(activity.getSupportFragmentManager(), "remoteDialog");
	}
}

/*
 * Callback for a finished task, receiving its JSON response and error code.
 */
package com.prilevel.aroundme;

import com.prilevel.consts.Consts;

import org.json.JSONObject;

public interface OnTaskCompleted {
	void onTaskCompleted(JSONObject aroundMeJSONResponse, Consts.ErrorCode errorCode);
}

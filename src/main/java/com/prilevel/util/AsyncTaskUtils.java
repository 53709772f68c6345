/*
 * Starts an AsyncTask on the shared thread pool, so several tasks can run in parallel.
 */
package com.prilevel.util;

import android.os.AsyncTask;

public class AsyncTaskUtils {

	public static <Params, Progress, Result> void executeAsyncTask(
			AsyncTask<Params, Progress, Result> asyncTask, Params... params) {
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}

package com.prilevel.aroundme;

import android.content.Context;
import android.os.AsyncTask;

import com.prilevel.consts.Consts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Writes a category screen's rows to its cache file, so the screen can restore them after it is
 * recreated. Each screen class has its own file, so screens never read each other's rows.
 */
public class CacheJSONTask extends AsyncTask<JSONArray, Void, Void> {
	private static final String TAG = "CacheJSONTask";

	private final String path;

	public CacheJSONTask(Context context) {
		this.path = defaultPath(context);
	}

	/**
	 * The cache file of the given screen, for example <cache dir>/CategoryActivityGeneral.json.
	 */
	public static String defaultPath(Context context) {
		return new File(context.getCacheDir(), context.getClass().getSimpleName() + ".json").getAbsolutePath();
	}

	/**
	 * Returns null when the file is missing, unreadable or not a JSON array.
	 */
	public static JSONArray cachedJsonArray(String path) {
		try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[8192];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
			return new JSONArray(sb.toString());
		} catch (IOException e) {
			Consts.LogE(TAG, "Cache read failed: " + e.getMessage());
		} catch (JSONException e) {
			Consts.LogE(TAG, "Cache parse failed: " + e.getMessage());
		}
		return null;
	}

	@Override
	protected Void doInBackground(JSONArray... params) {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
			writer.write(params[0].toString());
		} catch (IOException e) {
			Consts.LogE(TAG, "Cache write failed: " + e.getMessage());
		}
		return null;
	}
}

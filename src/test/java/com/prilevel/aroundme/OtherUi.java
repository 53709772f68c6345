package com.prilevel.aroundme;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import stubserver.StubServer;

/** What the screens of the Other*Test classes show, and the server replies their callers pass on. */
final class OtherUi {

	private OtherUi() {
	}

	/** The stand-in server's reply to a path and query, as the caller screen received it. */
	static JSONObject get(String pathAndQuery) throws Exception {
		try (InputStream in = new URL(StubServer.start() + pathAndQuery).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The text of every visible TextView in the view, joined with " | ". */
	static String text(View view) {
		StringBuilder b = new StringBuilder();
		collect(view, b);
		return b.toString();
	}

	private static void collect(View view, StringBuilder b) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			b.append(b.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), b);
			}
		}
	}

	/** Each row of the list as the list's adapter builds it. */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The texts of the rows, one entry per row. */
	static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(list)) {
			texts.add(text(row));
		}
		return texts;
	}

	/** The first row whose text contains the given text. */
	static View row(ListView list, String contains) {
		for (View row : rows(list)) {
			if (text(row).contains(contains)) return row;
		}
		throw new AssertionError("no row with " + contains + " in " + texts(list));
	}
}

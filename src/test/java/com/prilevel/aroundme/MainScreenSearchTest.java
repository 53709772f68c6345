/*
 * Tests the free-text search path. The search button starts SearchActivity with request code 18. A
 * non-empty query entered with the IME search action finishes it, and its result is handed back
 * through receiveResult. The main screen then starts CategoryActivityGeneral with the "free_query"
 * category, the trimmed text and a DatabaseGeneral. That screen in turn requests /v3/freesearch
 * from the stub server.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.prilevel.aroundme.database.DatabaseGeneral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** J5: the search button, SearchActivity's query, then the general screen's free search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MainScreenSearchTest {

	@Test
	public void theTypedQueryOpensAFreeSearch() {
		AroundMe main = MainScreen.startInSanFrancisco().get();
		MainScreen.click(main.findViewById(R.id.search_button));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(18, started.requestCode);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
		EditText text = search.findViewById(R.id.search_query_text);
		// Nothing typed: the screen stays.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse(search.isFinishing());
		// The padded "  pizza " is sent trimmed, and the assertion below expects "pizza" exactly.
		text.setText("  pizza ");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(search.isFinishing());
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		ShadowActivity.IntentForResult general = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CategoryActivityGeneral.class.getName(), general.intent.getComponent().getClassName());
		Bundle category = general.intent.getBundleExtra("Category");
		assertEquals("free_query", category.getString("query"));
		assertEquals("pizza", category.getString("freeQuery"));
		assertEquals(DatabaseGeneral.class, general.intent.getSerializableExtra("Database").getClass());
		// The request log is cleared, so only requests made by the general screen count.
		StubServer.reset();
		Robolectric.buildActivity(CategoryActivityGeneral.class, general.intent).setup();
		// The coordinates in the URL, 37.7749 and -122.4194, are the San Francisco fix the app was
		// started with.
		assertTrue(Settle.until(() -> StubServer.requests().stream().anyMatch(r -> r.startsWith("/v3/freesearch/pizza?lat=37.7749&lon=-122.4194&")), 20000));
	}
}

/*
 * Signs in, opens the search screen from Home's menu and checks its list as the query changes.
 * With an empty box every contact is listed and the tip shows. A query with no match leaves only
 * the no-result row. "cart" leaves a single match, with the tip and the top-20 header hidden.
 * Tapping that row opens the chat and finishes the search screen.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import to.talk.R;
import to.talk.jalebi.device.ui.activities.ChatActivity;

/**
 * Job 10: search contacts as you type (at most 20 results, a footer when nothing matches); a tap
 * on a result opens the chat.
 */
public class SearchTest extends AppTest {

	@Test
	public void searchAsYouTypeOpensChat() throws Exception {
		AppDriver app = new AppDriver();
		app.signInPingPong("alice@chatapp.example", "alice123").findViewById(R.id.goToOnlineTab).performClick();
		Activity home = app.next();
		app.selectMenuItem(home, R.id.menu_home_activity_search_contact);
		Activity search = app.next();
		ListView results = (ListView) search.findViewById(R.id.list);
		// Each expected row is given as "name: address".
		app.awaitRows(results, "Bob Baker: bob@chatapp.example", "Carol Carter: carol@chatapp.example");
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_tip).getVisibility());

		EditText box = (EditText) search.findViewById(R.id.search_box);
		box.setText("x");
		app.awaitRows(results, search.getString(R.string.no_result_message));
		// "cart" occurs only inside the surname, so this match shows the search also looks past
		// the first name.
		box.setText("cart");
		app.awaitRows(results, "Carol Carter: carol@chatapp.example");
		assertEquals(View.GONE, search.findViewById(R.id.search_tip).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.top_20_header).getVisibility());

		app.row(results, "Carol Carter").performClick();
		Activity chat = app.next();
		assertEquals(ChatActivity.class, chat.getClass());
		assertTrue(app.describe(chat).contains("Carol Carter"));
		// Opening the chat also finishes the search screen.
		assertTrue(search.isFinishing());
	}
}

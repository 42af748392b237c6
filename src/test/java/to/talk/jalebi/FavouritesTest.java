package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import stubs.server.PeerClient;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.device.ui.adapters.FavouriteContactsAdapter;
import to.talk.jalebi.device.ui.adapters.ChatsTabAdapter;
import to.talk.jalebi.device.ui.adapters.FavouriteTabMergedAdapter;
import to.talk.jalebi.device.ui.adapters.OnlineContactsAdapter;

/**
 * Job 7: favourites are added and removed from the context menus of the Online, Chats and
 * Favourites tabs and of search; the Favourites tab lists them, then the recent chats.
 */
public class FavouritesTest extends AppTest {

	@Test
	public void favouritesFromEveryContextMenu() throws Exception {
		AppDriver app = new AppDriver();
		app.signInPingPong("alice@chatapp.example", "alice123").findViewById(R.id.goToOnlineTab).performClick();
		Activity home = app.next();
		View screen = home.getWindow().getDecorView();
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		ListView favourites = AppDriver.findView(screen, ListView.class, FavouriteTabMergedAdapter.class);

		// the first context menu opens in the Online tab: the other tabs, offered the item first,
		// have no contact of their own
		ListView online = AppDriver.findView(screen, ListView.class, OnlineContactsAdapter.class);
		app.row(online, "Carol Carter").findViewById(R.id.avatar).performClick();
		app.selectContextMenuItem(R.id.menu_add_to_favourites);
		assertEquals(home.getString(R.string.added_to_favourites_toast), app.latestToast());
		app.awaitRows(favourites, "Carol Carter: Offline");

		PeerClient.login("bob@chatapp.example", "bob123").sendMessage("alice@chatapp.example", "hi");
		tabs.setCurrentTab(0);
		ListView chats = AppDriver.findView(screen, ListView.class, ChatsTabAdapter.class);
		app.row(chats, "Bob Baker").findViewById(R.id.avatar).performClick();
		app.selectContextMenuItem(R.id.menu_add_to_favourites);
		app.awaitRows(favourites, "Carol Carter: Offline", "Bob Baker: Available");

		// Alice writes to Carol from another device: Carol becomes a recent chat
		PeerClient.login("alice@chatapp.example", "alice123").sendMessage("carol@chatapp.example", "from my laptop");
		tabs.setCurrentTab(1);
		app.row(favourites, "Carol Carter").findViewById(R.id.avatar).performClick();
		app.selectContextMenuItem(R.id.menu_remove_from_favourites);
		app.awaitRows(favourites, "Bob Baker: Available", "Recent chats", "Carol Carter: Offline");

		app.selectMenuItem(home, R.id.menu_home_activity_search_contact);
		Activity search = app.next();
		((EditText) search.findViewById(R.id.search_box)).setText("bo");
		app.row((ListView) search.findViewById(R.id.list), "Bob Baker").findViewById(R.id.avatar).performClick();
		app.selectContextMenuItem(R.id.menu_remove_from_favourites);
		app.awaitRows(favourites, home.getString(R.string.no_favourites_message_title) + ": "
				+ home.getString(R.string.no_favourites_message), "Recent chats", "Carol Carter: Offline");

		// favourites as tiles: the adapter tells its list when it is given contacts
		FavouriteContactsAdapter tiles = new FavouriteContactsAdapter(home, new UiUtils(home), null);
		final boolean[] told = {false};
		tiles.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				told[0] = true;
			}
		});
		tiles.setContacts(new ArrayList<Contact>());
		assertTrue(told[0]);
	}
}

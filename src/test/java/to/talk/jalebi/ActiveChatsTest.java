package to.talk.jalebi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import stubs.server.PeerClient;

import to.talk.R;
import to.talk.jalebi.device.ui.activities.ChatActivity;
import to.talk.jalebi.device.ui.adapters.ChatsTabAdapter;
import to.talk.jalebi.device.ui.adapters.OnlineContactsAdapter;

/**
 * Job 8 (active chats): a chat becomes active when a message arrives or when the user opens it;
 * the Chats tab lists unread chats first and ends a chat from its context menu.
 */
public class ActiveChatsTest extends AppTest {

	@Test
	public void chatsTabListsAndEndsChats() throws Exception {
		AppDriver app = new AppDriver();
		app.signInPingPong("alice@chatapp.example", "alice123").findViewById(R.id.goToOnlineTab).performClick();
		Activity home = app.next();
		// the user opens a chat with Carol from the Online tab (all offline, so all listed)
		ListView online = AppDriver.findView(home.getWindow().getDecorView(), ListView.class, OnlineContactsAdapter.class);
		app.row(online, "Carol Carter").performClick();
		Activity chat = app.next();
		assertEquals(ChatActivity.class, chat.getClass());
		PeerClient.login("bob@chatapp.example", "bob123").sendMessage("alice@chatapp.example", "hi");

		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		ListView chats = AppDriver.findView(home.getWindow().getDecorView(), ListView.class, ChatsTabAdapter.class);
		app.awaitRows(chats, "Bob Baker: hi", "Carol Carter: Offline");
		// a message to Carol makes hers the newer chat, but Bob's is unread, so it stays first
		((EditText) chat.findViewById(R.id.message_field)).setText("hello");
		chat.findViewById(R.id.send).performClick();
		app.awaitRows(chats, "Bob Baker: hi", "Carol Carter: hello");

		app.row(chats, "Bob Baker").findViewById(R.id.avatar).performClick();
		app.selectContextMenuItem(R.id.menu_end_chat);
		app.awaitRows(chats, "Carol Carter: hello");
	}
}

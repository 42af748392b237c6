package to.talk.jalebi;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import stubs.server.PeerClient;
import stubs.server.StubServer;
import to.talk.R;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.device.ui.adapters.OnlineContactsAdapter;
import to.talk.jalebi.service.ServiceFactory;

/**
 * Job 6: after sign-in the roster and presences arrive; the Online tab lists the contacts with names
 * from the roster or the vCard and vCard avatars, online ones only and first by presence, and
 * follows a contact's status changes and going offline. A linked contact, whose id is not its
 * relationship's, gets its avatar once it is loaded.
 */
public class ContactsTest extends AppTest {

	@Test
	public void onlineTabFollowsRosterAndPresence() throws Exception {
		StubServer.rosterName("alice@chatapp.example", "carol@chatapp.example", null);
		AppDriver app = new AppDriver();
		app.signInPingPong("alice@chatapp.example", "alice123").findViewById(R.id.goToOnlineTab).performClick();
		Activity home = app.next();
		final ListView list = AppDriver.findView(home.getWindow().getDecorView(), ListView.class, OnlineContactsAdapter.class);

		// nobody online: all contacts are listed; Bob named by the roster, Carol (unnamed there) by her vCard
		app.awaitRows(list, "Bob Baker: Offline", "Carol Carter: Offline");
		app.waitFor("Bob's blue avatar from his vCard", new Callable<Boolean>() {
			public Boolean call() {
				ImageView avatar = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.avatar);
				int pixel = ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(32, 32);
				return Color.red(pixel) == 0x40 && Color.green(pixel) == 0x60 && Color.blue(pixel) > 0xc0;
			}
		});

		PeerClient bob = PeerClient.login("bob@chatapp.example", "bob123");
		app.awaitRows(list, "Bob Baker: Available");

		// online first by presence, then by name
		PeerClient carol = PeerClient.login("carol@chatapp.example", "carol123");
		bob.setPresence("dnd", "in a meeting");
		app.awaitRows(list, "Carol Carter: Available", "Bob Baker: in a meeting");

		bob.logout();
		app.awaitRows(list, "Carol Carter: Available");
		carol.logout();

		// a linked contact with its own id and Bob's relationship shows Bob's avatar once loaded
		ServiceFactory services = new ServiceFactory();
		final IAddressBookService book = services.getAddressBookService();
		AddressBookContact linked = new AddressBookContact("linked-bob", null);
		linked.addRelationShip(book.getAllContacts().stream()
				.filter(c -> c.getId().contains("bob@")).findFirst().get().getRelationships().get(0));
		services.getMessageService().getAddressBook().addContact(linked);
		app.waitFor("Bob's avatar for the linked contact", () -> book.getAvatar("linked-bob") != null);
	}
}

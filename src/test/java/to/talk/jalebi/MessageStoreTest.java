/*
 * Builds an in-memory SQLite message store and fills it with three messages spread over two
 * contacts. It then deletes one contact's conversation and checks by query that only that
 * contact's rows are gone. Each message is tied to its contact through the contact's first
 * relationship, which the contact helper creates and the message helper reads.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.businessobjects.SubscriptionStatus;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.store.SQLMessageStore;

/**
 * The message store deletes a Google contact's conversation (rows keep gt jids with "~gt"), and
 * only that one, as it does when the contact's account is removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageStoreTest {

	/**
	 * Each contact gets exactly one gt relationship, linking the fixed account to the given
	 * address; message() depends on it being at index 0.
	 */
	private static AddressBookContact contact(String you) {
		AddressBookContact contact = new AddressBookContact(you, "1");
		contact.addRelationShip(new Relationship(RelationshipId.getInstance("dave@gmail.com", you, ChatServiceType.gt),
				SubscriptionStatus.Done, null, null));
		return contact;
	}

	/**
	 * Every message has the same text, timestamp of 1000 ms and SERVER receipt type, so only the
	 * contact, sid and sender vary between them.
	 */
	private static ChatMessage message(AddressBookContact contact, String sid, ChatMessage.Sender sender) {
		ChatMessage message = new ChatMessage(contact.getRelationships().get(0), "hi", null, sid, new Date(1000), ReceiptType.SERVER);
		message.setSender(sender);
		return message;
	}

	@Test
	public void deletesTheMessagesOfAGoogleContact() {
		// create(null) opens an in-memory database, so each run starts empty; the table has to be
		// made from the store's own schema string before the store can use it.
		SQLiteDatabase database = SQLiteDatabase.create(null);
		database.execSQL(SQLMessageStore.getCreateMessageStoreString());
		SQLMessageStore store = new SQLMessageStore(database);
		AddressBookContact erin = contact("erin@gmail.com"), frank = contact("frank@gmail.com");
		store.addMessages(Arrays.asList(message(erin, "1", ChatMessage.Sender.ME), message(erin, "2", ChatMessage.Sender.YOU),
				message(frank, "3", ChatMessage.Sender.YOU)));

		store.deleteMessagesForContact(erin);
		// 2000 ms is later than every message's 1000 ms and 10 is more than the count, so each
		// query returns every message left for its contact: 0 for the deleted one and 1 for the
		// other.
		assertEquals(0, store.getMessagesBeforeTimestamp(erin, new Date(2000), 10).size());
		assertEquals(1, store.getMessagesBeforeTimestamp(frank, new Date(2000), 10).size());
	}
}

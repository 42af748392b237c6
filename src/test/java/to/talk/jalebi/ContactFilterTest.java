/*
 * Tests ContactFilter's ranking directly. An anonymous subclass calls the protected
 * performFiltering and returns the titles of the SearchResults. The first test builds 27 contacts
 * that match "smith", 25 of them by last name and two by first name, and checks the cap of 20 and
 * the order. It also checks that queries matching inside a word, or as a regex, find nothing. The
 * second test covers relationships that have no address and are matched by name alone.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.businessobjects.SearchResult;
import to.talk.jalebi.device.ui.controllers.ContactFilter;

/**
 * Search's rule (job 10): the filter keeps the 20 best matches, first-name hits (recent chats
 * first) before last-name or address hits, each by name; a query matches at the start of a word,
 * literally.
 * (A plain Application: the rule needs Android's classes, not the app's start.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactFilterTest {

	@Test
	public void keepsTheTwentyBestMatches() {
		List<Contact> contacts = new ArrayList<Contact>();
		// The numbers start at 10, so every suffix has two digits and name order equals number
		// order: "Ann Smith10" through "Ann Smith34", 25 contacts.
		for (int i = 10; i < 35; i++) {
			contacts.add(contact("Ann Smith" + i, "a" + i));
		}
		contacts.add(contact("Smith Kay", "kay"));
		contacts.add(contact("Smith Ray", "ray"));
		// Index 26 is "Smith Ray" (0–24 are the Ann contacts, 25 is Kay), so Ray, as a recent
		// chat, ranks ahead of Kay although K comes before R by name.
		List<String> recent = Arrays.asList(contacts.get(26).getId());

		List<String> found = filter(contacts, recent, "smith");
		// Of the 27 matches the filter keeps 20: Ray, Kay, then 18 last-name hits, Ann Smith10
		// through Ann Smith27, so index 19 is Smith27.
		assertEquals(20, found.size());
		assertEquals(Arrays.asList("Smith Ray", "Smith Kay", "Ann Smith10"), found.subList(0, 3));
		assertEquals("Ann Smith27", found.get(19));
		// "mith" occurs only inside a word, and "s.ith" would match "smith" only if it were read
		// as a regex, so both must return nothing.
		assertEquals(Arrays.asList(), filter(contacts, recent, "mith"));
		assertEquals(Arrays.asList(), filter(contacts, recent, "s.ith"));
	}

	@Test
	public void findsContactsWithoutAddressByNameAndNickname() {
		// The relationship id has a null second argument, where contact() below puts an address;
		// the name is given only through setName.
		Relationship named = new Relationship(RelationshipId.getInstance("alice@chatapp.example", null, ChatServiceType.pp), null, null, null);
		named.setName("Ann Nojid");
		// The name here is passed as the constructor's third argument instead of through setName,
		// with a different service type.
		Relationship nicknamed = new Relationship(RelationshipId.getInstance("alice@chatapp.example", null, ChatServiceType.gt), null, "Nick Nojid", null);
		List<Contact> contacts = Arrays.asList(new Contact("n1", Arrays.asList(named), null, "Ann Nojid", false),
				new Contact("n2", Arrays.asList(nicknamed), null, "Nick Nojid", false));
		// "nojid" starts the second word of each name; with no recent chats the two come out
		// ordered by name.
		assertEquals(Arrays.asList("Ann Nojid", "Nick Nojid"), filter(contacts, new ArrayList<String>(), "nojid"));
	}

	private static Contact contact(String name, String user) {
		// Every relationship belongs to the same account and uses the pp service; the contact's id
		// is the relationship id's string, so a recent list can refer to it.
		RelationshipId id = RelationshipId.getInstance("alice@chatapp.example", user + "@chatapp.example", ChatServiceType.pp);
		Relationship relationship = new Relationship(id, null, null, null);
		relationship.setName(name);
		return new Contact(id.toString(), Arrays.asList(relationship), null, name, false);
	}

	@SuppressWarnings("unchecked")
	private static List<String> filter(List<Contact> contacts, List<String> recent, final String query) {
		List<String> titles = new ArrayList<String>();
		// The anonymous subclass's run() exposes performFiltering to the test; its values are an
		// untyped Object, hence the unchecked cast to List<SearchResult>.
		for (SearchResult result : (List<SearchResult>) new ContactFilter(null, contacts, recent) {
			Object run() {
				return performFiltering(query).values;
			}
		}.run()) {
			titles.add(result.getTitle().getString());
		}
		return titles;
	}
}

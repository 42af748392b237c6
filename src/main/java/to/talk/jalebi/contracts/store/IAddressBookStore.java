/*
 * Contract for storing address book contacts by id, plus a separate list of favourite contact ids
 * that can be read, added to and removed from.
 */
package to.talk.jalebi.contracts.store;

import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressBookContact;

public interface IAddressBookStore {
	List<String> getFavouriteContactIds();

	void addToFavourites(String contactId);

	void removeFromFavourites(String contactId);

	void addContact(AddressBookContact contact);

	AddressBookContact getContact(String contactId);

	void removeContact(String contactId);

	List<AddressBookContact> getAllContacts();

}

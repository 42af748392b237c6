/*
 * Declares conversions between the app's address book types and the protocol layer's phone, roster
 * and meta contacts.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.device.PhoneBookContact;
import to.talk.jalebi.protocol.MetaContact;
import to.talk.jalebi.protocol.PhoneContact;
import to.talk.jalebi.protocol.RosterContact;

public interface IAddressBookServiceConverter {

	PhoneContact convertFromPhoneBookContact(PhoneBookContact contact);

	RosterContact convertFromContactBlock(Relationship relationship);

	/**
	 * Two overloads make an AddressBookContact: one from a roster contact, given its AddressBook,
	 * and one from a meta-contact alone.
	 */
	AddressBookContact convertToAddressBookContact(AddressBook addressBook, RosterContact contact);

	AddressBookContact convertToAddressBookContact(MetaContact contact);
}

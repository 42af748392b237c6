/*
 * Builds an address book contact from a protocol roster contact. The channel and the jid are each
 * run through Utils.removeTilde, then joined with the channel's service type into a relationship
 * id. The new contact takes that id's string form as its own id and holds one relationship. No
 * state is kept.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.businessobjects.SubscriptionStatus;
import to.talk.jalebi.device.PhoneBookContact;
import to.talk.jalebi.protocol.MetaContact;
import to.talk.jalebi.protocol.PhoneContact;
import to.talk.jalebi.protocol.RosterContact;
import to.talk.jalebi.utils.Utils;

public class AddressBookServiceConverter implements IAddressBookServiceConverter {

	@Override
	public PhoneContact convertFromPhoneBookContact(PhoneBookContact contact) {
		//TODO implement the converter
		return null;
	}

	@Override
	public RosterContact convertFromContactBlock(Relationship relationship) {
		//TODO implement converter
		return null;
	}

	@Override
	public AddressBookContact convertToAddressBookContact(AddressBook addressBook, RosterContact contact) {
		String channel = contact.getAccount();
		String jid = contact.getJid();
		String me = Utils.removeTilde(channel);
		// The service type comes from the channel, not from the contact's jid.
		RelationshipId id = RelationshipId.getInstance(me, Utils.removeTilde(jid), Utils.getServiceType(channel));
		// The contact id equals the relationship id's string, so the same roster entry arriving
		// again maps to the same contact id and can be matched as an existing contact.
		AddressBookContact addressBookContact = new AddressBookContact(id.toString(), null);

		// Roster entries are marked SubscriptionStatus.Done, and the nickname and folders are
		// copied across.
		Relationship relationship = new Relationship(id, SubscriptionStatus.Done,
				contact.getNickname(), contact.getFolders());
		addressBookContact.addRelationShip(relationship);
		return addressBookContact;
	}

	@Override
	public AddressBookContact convertToAddressBookContact(MetaContact contact) {
		// TODO Implement this converter
		return null;
	}
}

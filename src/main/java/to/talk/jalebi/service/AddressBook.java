/*
 * Holds the address book in memory and mirrors changes to a persistent store. Each contact is
 * indexed by its contact id and also by every one of its relationship ids, so a relationship can
 * be traced back to its owner. A favourites list of contact ids sits beside the two maps. setup
 * loads both from the store and should run before other calls. Contact changes update memory at
 * once but reach the store later through tasks on the DB executor; favourite changes and contact
 * info saves hit their stores on the caller's thread.
 */
package to.talk.jalebi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ContactInfo;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.store.IAddressBookStore;
import to.talk.jalebi.contracts.store.IContactInfoStore;
import to.talk.jalebi.contracts.utils.IExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class AddressBook {
	// Maps are synchronized
	private final Map<String, AddressBookContact> mContactIdToContacts =
			Collections.synchronizedMap(new HashMap<String, AddressBookContact>());
	/**
	 * Every relationship of a stored contact maps back to that contact; add and remove keep this
	 * index in step with the id map.
	 */
	private final Map<RelationshipId, AddressBookContact> mRelationshipIdToContactMap =
			Collections.synchronizedMap(new HashMap<RelationshipId, AddressBookContact>());
	private final List<String> mFavouriteContactIds = Collections.synchronizedList(new ArrayList<String>());
	private final IAddressBookStore mAddressBookStore;

	private IContactInfoStore mContactInfoStore;
	private final IExecutorUtils mExecutor;

	public AddressBook(IAddressBookStore addressBookStore,
			IContactInfoStore contactInfoStore, IExecutorUtils executor) {
		mAddressBookStore = addressBookStore;
		mContactInfoStore = contactInfoStore;
		mExecutor = executor;
	}

	/**
	 * Loading goes through add rather than addContact, so contacts read from the store are not
	 * queued to be written back.
	 */
	public void setup() {
		List<AddressBookContact> contacts = mAddressBookStore.getAllContacts();
		for (AddressBookContact contact : contacts) {
			add(contact);
		}

		List<String> favouriteIds = mAddressBookStore.getFavouriteContactIds();
		mFavouriteContactIds.addAll(favouriteIds);
	}
	
	public void addContact(AddressBookContact contact) {
		add(contact);
		saveToStore(contact);
	}
	
	/**
	 * The id must belong to a stored contact, since remove reads the relationships of whatever the
	 * id map returns.
	 */
	public AddressBookContact removeContact(String contactId) {
		AddressBookContact contact = remove(contactId);
		deleteFromStore(contactId);
		return contact;
	}

	public void updateContact(AddressBookContact contact) {
		// Removing first drops index entries for relationships the new version no longer has; add
		// alone would leave them pointing at the contact.
		remove(contact.getId());
		add(contact);
		updateInStore(contact);
	}
	
	public AddressBookContact getContact(String contactId) {
		return mContactIdToContacts.get(contactId);
	}
	
	public AddressBookContact getContact(Relationship relationship) {
		return mRelationshipIdToContactMap.get(relationship.getId());
	}
	
	/**
	 * The index finds the owning contact, then its relationships are scanned for the matching id;
	 * if the owner lacks it, the two structures disagree, an error is logged and null is returned.
	 */
	public Relationship getRelationShip(RelationshipId relationshipId) {
		AddressBookContact contact = mRelationshipIdToContactMap.get(relationshipId);
		if (contact != null){
			for(Relationship relationship : contact.getRelationships())
				if (relationship.getId().equals(relationshipId)) return relationship;
			Utils.logE(LOGTAG, "AddressBook in inconsistent state");
		}
		return null;
	}
	
	public List<AddressBookContact> getAllContacts() {
		// The result is a copy taken now, so later adds and removes do not show up in it; order
		// follows the hash map.
		return Collections.unmodifiableList(new ArrayList<AddressBookContact>(
				mContactIdToContacts.values()));
	}
	
	public void addToFavourites(String contactId) {
		// The contains check keeps ids unique and skips a second store write for an existing
		// favourite.
		if (!mFavouriteContactIds.contains(contactId)) {
			mFavouriteContactIds.add(contactId);
			mAddressBookStore.addToFavourites(contactId);
		}
	}

	public void removeFromFavourites(String contactId) {
		// The store removal runs even when the id was not a favourite.
		mFavouriteContactIds.remove(contactId);
		mAddressBookStore.removeFromFavourites(contactId);
	}
	
	public List<String> getFavouriteContactIds() {
		// This is a read-only view of the live list, not a copy, so it reflects later changes.
		return Collections.unmodifiableList(mFavouriteContactIds);
	}

	private final static String LOGTAG = "TalkTo_AddressBook";
	/**
	 * The matching relationship is renamed in place and the info saved right away; the owning
	 * contact is returned, or null when no relationship has this id.
	 */
	public AddressBookContact updateContactInfo(ContactInfo contactInfo) {
		Relationship relationship = getRelationShip(contactInfo.getId());
		AddressBookContact contact = null;
		if (relationship != null) {
			relationship.setName(contactInfo.getName());
			mContactInfoStore.saveContactInfo(contactInfo);
			contact = getContact(relationship);
		} else {
			Utils.logW(LOGTAG, "no relationship when vcard received for " + contactInfo.getId().toString());
		}
		return contact;
	}
	
	private void add(AddressBookContact contact) {
		// An existing entry with the same contact id or relationship id is overwritten.
		mContactIdToContacts.put(contact.getId(), contact);
		for (Relationship relationship : contact.getRelationships()) {
			mRelationshipIdToContactMap.put(relationship.getId(), contact);
		}
	}

	private AddressBookContact remove(String contactId) {
		AddressBookContact contact = mContactIdToContacts.remove(contactId);
		for (Relationship relationship : contact.getRelationships()) {
			mRelationshipIdToContactMap.remove(relationship.getId());
		}
		return contact;
	}
	
	private void saveToStore(final AddressBookContact contact) {
		// Store writes run later on the DB executor, so the store can briefly lag the in-memory
		// maps.
		mExecutor.scheduleOnDBExecutor(new Runnable() {
			@Override
			public void run() {
				mAddressBookStore.addContact(contact);
			}
		});
	}

	private void deleteFromStore(final String contactId) {
		mExecutor.scheduleOnDBExecutor(new Runnable() {
			@Override
			public void run() {
				mAddressBookStore.removeContact(contactId);				
			}
		});
	}
	
	private void updateInStore(final AddressBookContact contact) {
		mExecutor.scheduleOnDBExecutor(new Runnable() {
			@Override
			public void run() {
				// Remove then add inside one task, so the stored copy is replaced with no other
				// store task between the two steps.
				mAddressBookStore.removeContact(contact.getId());
				mAddressBookStore.addContact(contact);
			}
		});
	}
}

/*
 * Applies protocol roster events to the AddressBook and tells the address book listeners. Roster
 * batches and meta contacts are converted, then added when new or replaced when the version
 * handler reports a change. Removals are forwarded, and a new version is stored before listeners
 * hear that all contacts are available. The listener list is shared with AddressBookService, and
 * each notification loop locks on it.
 */
package to.talk.jalebi.service;

import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.contracts.protocol.listenersForService.IContactListener;
import to.talk.jalebi.contracts.service.IAddressBookListener;
import to.talk.jalebi.contracts.service.IVersionHandler;
import to.talk.jalebi.protocol.MetaContact;
import to.talk.jalebi.protocol.RosterContact;
import to.talk.jalebi.utils.Utils;

public class ContactListener implements IContactListener {

	final private AddressBook mAddressBook;
	final private IVersionHandler mVersionHandler;
	final private IAddressBookServiceConverter mConverter;
	final private List<IAddressBookListener> mListeners;

	private final static String LOGTAG = "TalkTo_AddressBook";
	public ContactListener(AddressBook addressBook,
			IVersionHandler versionHandler,
			List<IAddressBookListener> listeners) {
		mAddressBook = addressBook;
		mVersionHandler = versionHandler;
		mConverter = new AddressBookServiceConverter();
		mListeners = listeners;
	}

	@Override
	public void removeContact(String contactId) {
		// The id must belong to a stored contact, as AddressBook.removeContact reads the removed
		// contact's relationships.
		AddressBookContact contact = mAddressBook.removeContact(contactId);
		synchronized (mListeners) {
			for (IAddressBookListener listener : mListeners)
				listener.contactRemoved(contact);
		}
	}

	@Override
	public void newAddressBookVersion(String version) {
		mVersionHandler.setVersion(version);
		// Here the channel passed to listeners is null, while newContacts passes the channel the
		// roster arrived on.
		fireRosterAvailableListeners(null);
	}

	@Override
	public void newContacts(String channel, List<RosterContact> contacts) {
		Utils.logD(LOGTAG, contacts.size() + " received on " + channel);
		for (RosterContact rosterContact : contacts) {
			AddressBookContact contact =
					mConverter.convertToAddressBookContact(mAddressBook, rosterContact);
			handleContact(contact);
		}
		// Listeners hear once per batch, after every contact in it is handled, even when the batch
		// is empty.
		fireRosterAvailableListeners(channel);
	}

	@Override
	public void newContact(MetaContact metaContact) {
		AddressBookContact contact = mConverter.convertToAddressBookContact(metaContact);
		handleContact(contact);
	}

	private void fireRosterAvailableListeners(String channel) {
		synchronized (mListeners) {
			for (IAddressBookListener listener : mListeners) {
				listener.allContactsAvailable(channel);
			}
		}
	}

	private void handleContact(AddressBookContact contact) {
		// Unknown ids are added and announced with contactAdded; known ids are replaced and
		// announced with old and new only when the version handler reports a change; otherwise
		// nothing happens.
		AddressBookContact oldContact = mAddressBook.getContact(contact.getId());
		if (oldContact == null) {
			// addContact updates memory at once and queues the store write on the DB executor.
			mAddressBook.addContact(contact);
			synchronized (mListeners) {
				for (IAddressBookListener listener : mListeners)
					listener.contactAdded(contact);
			}
		} else if (mVersionHandler.isUpdatedContact(oldContact, contact)) {
			mAddressBook.updateContact(contact);
			synchronized (mListeners) {
				for (IAddressBookListener listener : mListeners) {
					listener.contactUpdated(oldContact, contact);
				}
			}
		}
	}

}

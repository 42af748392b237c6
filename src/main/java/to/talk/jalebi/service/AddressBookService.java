/*
 * Presents the address book to the rest of the app and ties it to the chat protocol. Reads and
 * favourite changes go to AddressBook, and favourite changes are then announced to listeners.
 * setup registers a contact listener and a vCard listener on the protocol; both share this
 * service's listener list, and the vCard listener also shares the pending-request list. Import,
 * link and unlink requests go to the protocol under "meta" with the current address book version.
 * Avatars come from a memory cache, else are fetched in the background, and may trigger a vCard
 * request.
 */
package to.talk.jalebi.service;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.protocol.IChatProtocol;
import to.talk.jalebi.contracts.protocol.listenersForService.IContactListener;
import to.talk.jalebi.contracts.service.IAddressBookListener;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IVersionHandler;
import to.talk.jalebi.contracts.store.IContactInfoStore;
import to.talk.jalebi.device.PhoneBookContact;
import to.talk.jalebi.protocol.PhoneContact;
import to.talk.jalebi.protocol.RosterContact;
import to.talk.jalebi.store.LruCache;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.RateLimiter;
import to.talk.jalebi.utils.Utils;

public class AddressBookService implements IAddressBookService {
	/**
	 * The list is passed by reference to the listeners built in setup, so every add, remove and
	 * notification loop locks on this list object.
	 */
	private final List<IAddressBookListener> mAddressBookListeners =
			new ArrayList<IAddressBookListener>();
	/**
	 * Each entry pairs a relationship id string with the time in milliseconds when a vCard was
	 * requested for it.
	 */
	private final List<Pair<String, Long>> mWaitingForVCardResponse =
			Collections.synchronizedList(new ArrayList<Pair<String, Long>>());

	private ExecutorUtils mExecutorUtils = new ExecutorUtils();
	private RateLimiter mVCardRequestRateLimiter = new RateLimiter(300);

	/**
	 * 2097152 is 2 × 1024 × 1024, the cache budget in the units that sizeOf returns.
	 */
	private final int AVATAR_CACHE_MAX_SIZE = 2097152; //2M
	private LruCache<String, Bitmap> mAvatarMemoryCache = new LruCache<String, Bitmap>(AVATAR_CACHE_MAX_SIZE) {
	    @Override
	    protected int sizeOf(String key, Bitmap value) {
	        // A bitmap is weighed as height times bytes per row; a bitmap 100 pixels tall with 400
	        // bytes per row counts as 40,000.
	        return value.getHeight() * value.getRowBytes();
	    }
	};

	//constructor injected
	private IChatProtocol mProtocol;
	private AddressBook mAddressBook;
	private IVersionHandler mVersionHandler;
	private IContactInfoStore mContactInfoStore;


	public AddressBookService(IChatProtocol protocol, AddressBook addressBook,
			IContactInfoStore contactInfoStore, IVersionHandler versionHandler) {
		mProtocol = protocol;
		mAddressBook = addressBook;
		mVersionHandler = versionHandler;
		mContactInfoStore = contactInfoStore;
	}

	@Override
	public void setup() {
		// Until setup runs, no protocol contact or vCard events reach the address book or its
		// listeners.
		IContactListener contactListener =
				new ContactListener(mAddressBook, mVersionHandler, mAddressBookListeners);
		mProtocol.addContactListener(contactListener);
		mProtocol.addVCardListener(new VCardListener(mAddressBook, mAddressBookListeners,
				mWaitingForVCardResponse));
	}

	@Override
	public List<AddressBookContact> getAllContacts() {
		return mAddressBook.getAllContacts();
	}

	@Override
	public List<String> getFavouriteContactIds() {
		return mAddressBook.getFavouriteContactIds();
	}

	@Override
	public void addToFavourites(String contactId) {
		mAddressBook.addToFavourites(contactId);
		// The event fires even when the id was already a favourite and nothing changed.
		raiseFavouriteListUpdateEvent();
	}

	@Override
	public void removeFromFavourites(String contactId) {
		mAddressBook.removeFromFavourites(contactId);
		raiseFavouriteListUpdateEvent();
	}

	@Override
	public AddressBookContact getContact(String id) {
		return mAddressBook.getContact(id);
	}

	@Override
	public AddressBookContact getContact(Relationship relationship) {
		return mAddressBook.getContact(relationship);
	}

	@Override
	public void addAddressBookListener(IAddressBookListener listener) {
		synchronized (mAddressBookListeners) {
			mAddressBookListeners.add(listener);
		}
	}

	@Override
	public void removeAddressBookListener(IAddressBookListener listener) {
		synchronized (mAddressBookListeners) {
			mAddressBookListeners.remove(listener);
		}
	}

	@Override
	public void importContacts(List<PhoneBookContact> phoneBookContacts) {
		List<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
		IAddressBookServiceConverter converter = new AddressBookServiceConverter();
		for (PhoneBookContact contact : phoneBookContacts)
			phoneContacts.add(converter.convertFromPhoneBookContact(contact));
		// Every imported contact goes to the protocol in one call, sent with the current address
		// book version.
		mProtocol.sendImportedContacts("meta", phoneContacts, mVersionHandler.getVersion());
	}

	@Override
	public void linkContacts(String destinationContactId, List<String> sourceContactIds) {
		mProtocol.linkContacts("meta", destinationContactId, sourceContactIds, mVersionHandler.getVersion());
	}

	@Override
	public void unlinkContacts(String contactId, Relationship relationship) {
		IAddressBookServiceConverter converter = new AddressBookServiceConverter();
		RosterContact contact = converter.convertFromContactBlock(relationship);
		mProtocol.unlinkContacts("meta", contactId, contact, mVersionHandler.getVersion());
	}

	@Override
	public Bitmap getAvatar(final String contactId) {
		// A miss returns null at once. The lookup runs on the DB executor, and listeners hear
		// contactInfoUpdated when a bitmap turns up. Entries are keyed by contactId, and the
		// bitmap is read from the store under the first relationship id.
		Bitmap bitmap = mAvatarMemoryCache.get(contactId);
		if (bitmap == null) {
			mExecutorUtils.scheduleOnDBExecutor(new Runnable() {
				@Override
				public void run() {
					AddressBookContact contact = mAddressBook.getContact(contactId);
					if (contact != null) {
						// Only the contact's first relationship is used for the avatar and vCard
						// lookup, so the contact must have at least one.
						final RelationshipId id = contact.getRelationships().get(0).getId();
						Bitmap bitmap = mContactInfoStore.getAvatar(id.toString());
						if (bitmap != null) {
							mAvatarMemoryCache.put(contactId, bitmap);
							synchronized (mAddressBookListeners) {
								for (IAddressBookListener listener : mAddressBookListeners)
									listener.contactInfoUpdated(contact);
							}
						}
						// A vCard is requested when the store has no info for this pair and no
						// recent request is pending, whether or not a bitmap was found.
						if (!mContactInfoStore.isInfoAvailable(id.getMe(), id.getYou())
								&& !ifResponsePending(id)) {
							mVCardRequestRateLimiter.schedule(new Runnable() {
								@Override
								public void run() {
									mProtocol.requestVCard(Utils.makeAccountId(id.getMe(),
											id.getChatServiceType()), id.getYou());
								}
							});
						}
					}
				}
			});
		}
		return bitmap;
	}

	/**
	 * The check and the record happen in one locked pass: a false result also logs a new request
	 * for this id, so the caller must then send one.
	 */
	private boolean ifResponsePending(RelationshipId id) {
		// 1000 × 60 × 2 = 120,000 ms.
		final long requestCoolingPeriod = 1000 * 60 * 2; //2 mins
		long current = new Date().getTime();
		synchronized (mWaitingForVCardResponse) {
			Iterator<Pair<String, Long>> iterator = mWaitingForVCardResponse.iterator();
			while (iterator.hasNext()) {
				Pair<String, Long> request = iterator.next();
				if (request.first.equals(id.toString())) {
					// With a request logged at 0 ms, a call at 90,000 ms gives 90,000 < 120,000
					// and returns true; at 150,000 ms the old entry is dropped and replaced with
					// one stamped 150,000.
					if ((current - request.second) < requestCoolingPeriod)
						return true;
					iterator.remove();
					break;
				}
			}
			mWaitingForVCardResponse.add(new Pair<String, Long>(id.toString(), current));
			return false;
		}
	}

	@Override
	public void removeContact(AddressBookContact contact){
		// Listeners get the object passed in, not the one AddressBook removed and returned.
		mAddressBook.removeContact(contact.getId());
		synchronized (mAddressBookListeners) {
			for (IAddressBookListener listener : mAddressBookListeners)
				listener.contactRemoved(contact);
		}
	}

	private void raiseFavouriteListUpdateEvent() {
		// Listeners receive the read-only live view of the favourites, not a snapshot.
		List<String> list = mAddressBook.getFavouriteContactIds();
		synchronized (mAddressBookListeners) {
			for (IAddressBookListener listener : mAddressBookListeners) {
				listener.favouriteListUpdated(list);
			}
		}
	}
}

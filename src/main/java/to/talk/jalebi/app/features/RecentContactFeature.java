/*
 * Each entry pairs a contact id with a timestamp and is kept both in an in-memory list and in the
 * store as JSON objects joined by semicolons under one key. setup loads the stored entries and
 * then subscribes to outgoing messages and account removals; a sent message adds a contact or
 * refreshes its timestamp, and removing an account drops that account's entries and rewrites the
 * stored value. getContacts resolves entries to contacts, and registered listeners hear of
 * additions and removals.
 */
package to.talk.jalebi.app.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IAccountsListener;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IChatMessageListener;
import to.talk.jalebi.contracts.service.IMessageService;
import to.talk.jalebi.contracts.service.IServiceFactory;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.utils.Utils;

/**
 * Keeps the contacts the user has recently sent messages to,
 * persisted in the key-value store.
 */
public class RecentContactFeature {
    private static final String LOGTAG = "TalkTo_" + RecentContactFeature.class.getSimpleName();
    /**
     * Fires for every message whatever its reflectedStatus, but only ones sent by the user mark
     * the recipient contact as recent.
     */
    IChatMessageListener mMessageListener = new IChatMessageListener() {
        @Override
        public void messageReceived(ChatMessage message, boolean reflectedStatus) {
            if (message.getSender().equals(ChatMessage.Sender.ME)) {
                AddressBookContact contact = mAddressBookService.getContact(message.getRelationship());
                addOrUpdateRecentContact(contact.getId());
            }
        }
    };
    IAccountsListener mAccountsListener = new IAccountsListener() {
        @Override
        public void accountAdded(Account account) {
        }

        @Override
        public void accountRemoved(Account account) {
            // Filters the list and builds the replacement stored value in one pass, so the store
            // ends up holding exactly the entries kept.
            StringBuilder sb = new StringBuilder();
            synchronized (mRecentContacts) {
                for (Iterator<RecentContactEntry> iterator = mRecentContacts.iterator(); iterator.hasNext(); ) {
                    RecentContactEntry entry = iterator.next();
                    // The account owning an entry is read as the segment after the first '#' of
                    // its contact id: "x#u" yields "u", which is compared with the removed
                    // account's username.
                    String me = entry.getContactId().split("#")[1];
                    if (me.equals(account.getCredentials().getUsername())) {
                        iterator.remove();
                    } else {
                        sb.append(createString(entry)).append(";");
                    }
                }
                mKeyValueStore.set(RECENT_CONTACT_KEY, sb.toString());
            }

            // Listeners are told only after the list lock is released.
            synchronized (mListeners) {
                for (Listener listener : mListeners) {
                    listener.recentListUpdated();
                }
            }
        }
    };
    private IAddressBookService mAddressBookService;
    private IAccountService mAccountService;
    private IKeyValueStore mKeyValueStore;
    private final String RECENT_CONTACT_KEY = "recent-contacts";
    /**
     * Synchronized wrapper, yet every iteration still locks on the list itself because iterating a
     * synchronized list is not atomic.
     */
    private final List<RecentContactEntry> mRecentContacts = Collections.synchronizedList(new ArrayList<RecentContactEntry>());
    private IMessageService mMessageService;
    private ContactListMaker mContactListMaker;
    /**
     * Guarded by its own lock; code holding the list lock may take this one afterwards, never the
     * other way round.
     */
    private final List<RecentContactFeature.Listener> mListeners = new ArrayList<>();

    public RecentContactFeature(IServiceFactory serviceFactory, IKeyValueStore keyValueStore) {
        this.mAddressBookService = serviceFactory.getAddressBookService();
        this.mAccountService = serviceFactory.getAccountService();
        this.mKeyValueStore = keyValueStore;
        this.mMessageService = serviceFactory.getMessageService();
        this.mContactListMaker = new FeatureFactory().getContactListMaker();
    }

    /**
     * Call once before use: entries are loaded first so the listeners registered at the end update
     * a populated list; an element that is not valid JSON is logged and skipped.
     */
    public void setup() {
        String recentContacts = mKeyValueStore.get(RECENT_CONTACT_KEY);
        List<String> contacts = Utils.createListFromSemiColonSeparatedString(recentContacts);

        for (String contact : contacts) {
            try {
                JSONObject object = new JSONObject(contact);
                mRecentContacts.add(new RecentContactEntry(object.getString(JSON_KEYS.ID.toString()), object.getLong(JSON_KEYS.TIMESTAMP.toString())));
            } catch (JSONException e) {
                Utils.logW(LOGTAG, "setup", e);
            }
        }

        mMessageService.addChatMessageListener(mMessageListener);
        mAccountService.addAccountsListener(mAccountsListener);
    }


    /**
     * Entries whose id no longer resolves to a contact are dropped, and the result is ordered by
     * name, not by timestamp.
     */
    public List<Contact> getContacts() {
        List<Contact> toReturn = new ArrayList<>();
        synchronized (mRecentContacts) {
            for (RecentContactFeature.RecentContactEntry entry : mRecentContacts) {
                Contact contact = mContactListMaker.getContact(entry.getContactId());
                if (contact != null) {
                    toReturn.add(contact);
                }
            }
            Collections.sort(toReturn, new ContactComparatorBasedOnName());
        }
        return toReturn;
    }

    public void addListener(RecentContactFeature.Listener recentContactFeatureListener) {
        synchronized (mListeners) {
            mListeners.add(recentContactFeatureListener);
        }
    }

    public void removeListener(RecentContactFeature.Listener recentContactFeatureListener) {
        synchronized (mListeners) {
            mListeners.remove(recentContactFeatureListener);
        }
    }

    /**
     * A known contact only gets its in-memory timestamp refreshed; the stored string and listeners
     * are left alone, so the persisted timestamp stays as first written until accountRemoved
     * rewrites the value.
     */
    public void addOrUpdateRecentContact(String contactId) {
        boolean toUpdate = false;
        synchronized (mRecentContacts) {
            for (RecentContactFeature.RecentContactEntry entry : mRecentContacts) {
                if (entry.getContactId().equals(contactId)) {
                    entry.setTimestamp(new Date().getTime());
                    toUpdate = true;
                    break;
                }
            }
            if (!toUpdate) {
                RecentContactFeature.RecentContactEntry entry = new RecentContactEntry(contactId, new Date().getTime());
                addNewEntry(entry);
            }
        }
    }

    /**
     * Runs inside addOrUpdateRecentContact's list lock; appends one element to the stored string
     * read back from the store rather than rebuilding it.
     */
    private void addNewEntry(RecentContactEntry entry) {
        mRecentContacts.add(entry);
        String string = mKeyValueStore.get(RECENT_CONTACT_KEY);
        string = string + createString(entry) + ";";
        mKeyValueStore.set(RECENT_CONTACT_KEY, string);

        synchronized (mListeners) {
            for (Listener listener : mListeners) {
                listener.recentListUpdated();
            }
        }
    }

    /**
     * Returns an empty string if JSON building fails, which still gets appended as an empty
     * element.
     */
    private String createString(RecentContactEntry entry) {
        JSONObject object = new JSONObject();
        String string = "";
        try {
            object.put(JSON_KEYS.ID.toString(), entry.getContactId());
            object.put(JSON_KEYS.TIMESTAMP.toString(), entry.getTimestamp());
            string = object.toString();
        } catch (JSONException e) {
            Utils.logW(LOGTAG, "createString", e);
        }
        return string;
    }

    /**
     * Constant names become the JSON keys via toString, so renaming one changes the stored format
     * and stops older stored entries from loading.
     */
    private enum JSON_KEYS {
        ID,
        TIMESTAMP
    }

    /**
     * Called after an entry is added or an account's entries are removed, not when a timestamp is
     * refreshed.
     */
    public interface Listener {
        void recentListUpdated();
    }

    /**
     * Mutable only in its timestamp; the contact id is fixed at creation.
     */
    private class RecentContactEntry {
        private String mContactId;
        private long mTimestamp;

        RecentContactEntry(String contactId, long timestamp) {
            mContactId = contactId;
            mTimestamp = timestamp;
        }

        public String getContactId() {
            return mContactId;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public void setTimestamp(long timestamp) {
            mTimestamp = timestamp;
        }
    }


}

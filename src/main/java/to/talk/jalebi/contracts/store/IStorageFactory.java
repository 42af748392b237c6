/*
 * Single access point for the app's stores. Accounts, address book, contact info, key-value and
 * presence come back as interfaces, while active chats, metrics and messages come back as concrete
 * SQL classes.
 */
package to.talk.jalebi.contracts.store;

import to.talk.jalebi.store.SQLActiveChatManager;
import to.talk.jalebi.store.SQLMessageStore;
import to.talk.jalebi.store.SQLMetricStore;

public interface IStorageFactory {

	IAccountStore getAccountStore();

	SQLActiveChatManager getActiveChatsManager();

	IAddressBookStore getAddressBookStore();

	SQLMetricStore getMetricStore();

	SQLMessageStore getMessageStore();

	IContactInfoStore getContactInfoStore();

	IKeyValueStore getKeyValueStore();

	IPresenceStore getPresenceStore();

}

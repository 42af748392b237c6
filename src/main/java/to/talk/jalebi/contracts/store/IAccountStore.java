/*
 * Contract for persisting account entries: save, count and list them, remove one by account and
 * service id, and update columns filtered by a where clause.
 */
package to.talk.jalebi.contracts.store;

import java.util.List;
import java.util.Map;

import to.talk.jalebi.store.AccountDatabaseEntry;

public interface IAccountStore {

	void saveAccount(AccountDatabaseEntry entry);

	int getNumberOfAccounts();

	void removeAccount(String accountId, String serviceId);

	List<AccountDatabaseEntry> getAllAccounts();

	void update(Map<String, String> kv, String where, String[] args);

}

package to.talk.jalebi.contracts.store;

import java.util.List;

import to.talk.jalebi.app.businessobjects.Presence;

public interface IPresenceStore {

	void save(Presence presence);

	/**
	 * Deletes the account's presences older than timeOfEvent, a time in milliseconds.
	 */
	void clearPresences(String account, long timeOfEvent);

	List<Presence> getPresences();
}

package to.talk.jalebi.contracts.store;

import java.util.List;

import to.talk.jalebi.app.businessobjects.Presence;

public interface IPresenceStore {

	void save(Presence presence);

	/**
	 * serviceId is a long here, while IAccountStore takes it as a String.
	 */
	void clearPresences(String username, long serviceId);

	List<Presence> getPresences();
}

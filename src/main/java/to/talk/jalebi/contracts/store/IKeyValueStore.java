/*
 * String key-value store contract with get, set and delete by key.
 */
package to.talk.jalebi.contracts.store;

public interface IKeyValueStore {

	String get(String key);

	void set(String key, String value);

	void delete(String key);

}

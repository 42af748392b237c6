/*
 * Base callback with empty success and failure hooks, so subclasses override only the outcomes
 * they need.
 */
package to.talk.jalebi.contracts.utils;

public abstract class ICallback<T, U> {
	public void success(T data) {
	}

	public void failure(U data) {
	}
}

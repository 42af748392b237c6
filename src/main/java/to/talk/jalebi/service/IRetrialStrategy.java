package to.talk.jalebi.service;

/**
 * Decides whether a failed call with the given result is tried again.
 */
public interface IRetrialStrategy<U> {

	boolean shouldTry(U result);

	void tryingAgain();
}

/*
 * Wraps a callback so that a failure the retrial strategy accepts re-runs the stored callable
 * instead of being reported, while success passes straight through.
 */
package to.talk.jalebi.service;

import java.util.concurrent.Callable;

import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.utils.Utils;

public class RetryingCallback<T, U> extends ICallback<T, U>{

	ICallback<T, U> mCallback;
	Callable mCallable;
	IRetrialStrategy<U> mStrategy;

	public RetryingCallback(Callable callable, ICallback<T, U> callback, IRetrialStrategy<U> strategy)
	{
		mCallback = callback;
		mCallable = callable;
		mStrategy = strategy;

	}

	@Override
	public void success(T result)
	{
		mCallback.success(result);
	}

	@Override
	public void failure(U result)
	{
		if(mStrategy.shouldTry(result))
		{
			// The attempt is counted before the call, so the strategy's limit includes this retry.
			mStrategy.tryingAgain();
			try
			{
				Utils.logD("XXX","retrying");
				mCallable.call();
			}
			catch (Exception e)
			{
				// If re-running throws, the wrapped callback gets the original failure result, not
				// the exception.
				mCallback.failure(result);
			}
		}
		else
		{
			mCallback.failure(result);
		}

	}

}

package to.talk.jalebi.utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a burst of scheduled runnables once: the first call of a burst is run after the interval,
 * and the calls made meanwhile are folded into that run.
 */
public class EventLimiter {

	private final long mIntervalInMillis;
	private final ExecutorUtils mExecutor = new ExecutorUtils();
	private ScheduledFuture<?> mPending;

	public EventLimiter(long intervalInMillis) {
		mIntervalInMillis = intervalInMillis;
	}

	public synchronized void schedule(final Runnable runnable) {
		if (mPending != null && !mPending.isDone()) {
			return;
		}
		mPending = mExecutor.schedule(runnable, mIntervalInMillis, TimeUnit.MILLISECONDS);
	}

	public synchronized void cancel() {
		if (mPending != null) {
			mPending.cancel(false);
			mPending = null;
		}
	}
}

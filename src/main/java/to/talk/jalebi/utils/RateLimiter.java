/*
 * Spaces out submitted runnables so that their start times on one background thread are at least
 * the given interval apart.
 */
package to.talk.jalebi.utils;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RateLimiter {
	private long mTimeInMillis;
	private long mLastScheduledTime;
	private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	
	public RateLimiter(long timeInMillis) {
		this.mTimeInMillis = timeInMillis;
	}
	
	public synchronized void schedule(Runnable runnable) {
		long currentTime = new Date().getTime();
		// Example with interval 1000: a first call at time T finds a negative delay, so it runs at
		// once and the slot becomes T. Calls at T+200 and T+300 get slots T+1000 and T+2000, that
		// is delays of 800 and 1700.
		mLastScheduledTime += mTimeInMillis;
		long delay = mLastScheduledTime - currentTime;
		if(delay < 0) {
			mLastScheduledTime = currentTime;
			delay = 0;
		}
		
		ExecutorUtils.scheduleOnExecutor(mExecutor, runnable, delay, TimeUnit.MILLISECONDS);
	}	
}

/*
 * Scheduling contract that hands back a ScheduledFuture for each task, so callers can cancel it or
 * wait on it. Tasks can run now or after a delay, repeat at a fixed rate, or go through methods
 * named for database, HTTP and push work.
 */
package to.talk.jalebi.contracts.utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface IExecutorUtils {

	ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit);

	ScheduledFuture<?> scheduleNow(Runnable runnable);

	ScheduledFuture<?> scheduleOnDBExecutor(Runnable runnable);

	ScheduledFuture<?> scheduleOnHTTPExecutor(Runnable runnable, long delay, TimeUnit unit);

	ScheduledFuture<?> scheduleOnPushExecutor(Runnable runnable, long delay, TimeUnit unit);

	ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, int delay, int period, TimeUnit timeUnit);

}

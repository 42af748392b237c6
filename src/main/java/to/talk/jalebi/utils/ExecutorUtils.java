package to.talk.jalebi.utils;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.contracts.utils.IExecutorUtils;

/**
 * A utility class that encapsulates the execution of runnable's on executors. All components must run their runnables
 * only through methods of this class.
 * This is required for two things:
 * (1) Wrap every runnable in an ExceptionThrowingFutureTask
 * (2) Force execution on the right threads for DB operations, Http Get's and Post's
 */
public class ExecutorUtils implements IExecutorUtils {

    /**
     * These static pools are shared by every instance, created when the class loads and never shut
     * down.
     */
    private static ScheduledExecutorService mDbExecutorService = Executors.newScheduledThreadPool(2);
    private static ScheduledExecutorService mHttpExecutorService = Executors.newScheduledThreadPool(2);
    private static ScheduledExecutorService mPushExecutorService = Executors.newScheduledThreadPool(1);
    private static ScheduledExecutorService mScheduledExecutorService = Executors.newScheduledThreadPool(2);
    // Single threaded executor service for all free running controllers which require atmost once execution mechanism
    private static ScheduledExecutorService mControllerExecutor = Executors.newSingleThreadScheduledExecutor();

    @Override
    public ScheduledFuture<?> scheduleOnDBExecutor(Runnable runnable) {
        ExceptionThrowingFutureTask futureTask = new ExceptionThrowingFutureTask(runnable);
        // Zero delay means the task runs as soon as one of the two DB threads is free. Two DB
        // tasks can therefore run at the same time.
        return mDbExecutorService.schedule(futureTask, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> scheduleOnHTTPExecutor(Runnable runnable, long delay, TimeUnit timeUnit) {
        ExceptionThrowingFutureTask futureTask = new ExceptionThrowingFutureTask(runnable);
        return mHttpExecutorService.schedule(futureTask, delay, timeUnit);
    }

    @Override
    public ScheduledFuture<?> scheduleOnPushExecutor(Runnable runnable, long delay, TimeUnit unit) {
        ExceptionThrowingFutureTask futureTask = new ExceptionThrowingFutureTask(runnable);
        return mPushExecutorService.schedule(futureTask, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleNow(Runnable runnable) {
        ExceptionThrowingFutureTask futureTask = new ExceptionThrowingFutureTask(runnable);
        // The delay is zero, so the time unit has no effect.
        return mScheduledExecutorService.schedule(futureTask, 0, TimeUnit.SECONDS);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable runnable, long timeout, TimeUnit timeUnit) {
        ExceptionThrowingFutureTask futureTask = new ExceptionThrowingFutureTask(runnable);
        return mScheduledExecutorService.schedule(futureTask, timeout, timeUnit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(final Runnable runnable, int initialDelay, final int timeout, final TimeUnit timeUnit) {
        Runnable wrapperRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick only queues a fresh one-shot task and does not run the runnable
                // itself. A failing run therefore cannot stop the fixed-rate ticks, and a slow run
                // does not hold them back. With two pool threads, however, runs of the same
                // runnable can overlap.
                mScheduledExecutorService.schedule(new ExceptionThrowingFutureTask(runnable), 0, timeUnit);
            }
        };
        // timeout is the period between ticks. Cancelling the returned future stops further ticks,
        // but not a one-shot task already queued.
        return mScheduledExecutorService.scheduleAtFixedRate(wrapperRunnable, initialDelay, timeout, timeUnit);
    }

    /**
     * Utility method for any component to submit runnables to Thread pools in an ExceptionThrowingFutureTask wrapper
     */
    public static Future<?> submitToExecutorService(ExecutorService executorService, Runnable runnable) {
        ExceptionThrowingFutureTask futureTask = new ExceptionThrowingFutureTask(runnable);
        return executorService.submit(futureTask);
    }

    /**
     * Utility method for any component to schedule runnables to Thread pools in an ExceptionThrowingFutureTask wrapper
     */
    public static ScheduledFuture<?> scheduleOnExecutor(ScheduledExecutorService executorService, Runnable runnable, long timeToDelay, TimeUnit timeUnit) {
        ExceptionThrowingFutureTask futureTask = new ExceptionThrowingFutureTask(runnable);
        return executorService.schedule(futureTask, timeToDelay, timeUnit);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(ScheduledExecutorService executor, final TimerTask runnable, long initialDelay, long timeout, final TimeUnit timeUnit) {
        Runnable wrapperRunnable = new Runnable() {
            @Override
            public void run() {
                // Only run() of the TimerTask is used. The one-shot task goes onto the same
                // executor that ticks.
                executor.schedule(new ExceptionThrowingFutureTask(runnable), 0, timeUnit);
            }
        };
        return executor.scheduleAtFixedRate(wrapperRunnable, initialDelay, timeout, timeUnit);
    }

    // =============================================================================================
    // Scheduling mechanism for controllers
    // =============================================================================================

    /**
     * Schedules on the single threaded executor shared by the controllers, so tasks running
     * on it never run concurrently with each other.
     */
    public ScheduledFuture<?> scheduleOnControllerExecutor(Runnable runnable, long timeToDelay, TimeUnit unit) {
        ExceptionThrowingFutureTask futureTask = new ExceptionThrowingFutureTask(runnable);
        // With one thread, tasks never overlap. Tasks due at the same moment run in the order they
        // were scheduled.
        return mControllerExecutor.schedule(futureTask, timeToDelay, unit);
    }
}

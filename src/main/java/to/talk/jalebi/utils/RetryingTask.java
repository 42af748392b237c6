/*
 * Runs a Boolean task again and again on its own single-thread scheduler, with a growing delay
 * between attempts. It stops when the task returns true, when the task throws, or when
 * stopRetrying is called. Each attempt's done callback schedules the next one, and the attempt
 * counter that picks the delay is reset on success, on start and on stop.
 */
package to.talk.jalebi.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RetryingTask {

    /**
     * Delays in seconds, a Fibonacci-like series that is capped at 120 from the thirteenth attempt
     * onward.
     */
    private static final int[] RETRIAL_DELAYS = { 0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 120};
    private static final String LOGTAG = "TALKTO_RetryingTask";

    private int mRetrialAttempts;
    private ScheduledExecutorService mExecutorService;
    private Callable<Boolean> mCallable;

    private ScheduledFuture<?> mRetrialFuture;
    private boolean mRetrying;

    public RetryingTask(Callable<Boolean> task){
        mExecutorService = Executors.newSingleThreadScheduledExecutor();
        mCallable = task;
    }

    public synchronized void startRetrying(){
        Utils.logV(LOGTAG, "startRetrying");
        mRetrying = true;
        reset();
        retry();
    }

    private synchronized void retry(){
        // After stopRetrying, an attempt that was still running schedules no other.
        if (!mRetrying){
            return;
        }

        if (mRetrialFuture != null){
            // Cancels any attempt still pending, so that only the newest one stays scheduled.
            mRetrialFuture.cancel(true);
        }

        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(mCallable){
            @Override
            public void done() {
                try
                {
                    // done runs only after the task has finished, so get returns at once. True
                    // ends the loop and false schedules the next attempt.
                    boolean successfullyRun = get();
                    if (successfullyRun){
                        Utils.logV(LOGTAG, "Retry successful");
                        reset();
                    }
                    else {
                        Utils.logV(LOGTAG, "Retry failed");
                        retry();
                    }
                }
                catch (InterruptedException e){

                }
                catch (ExecutionException e){
                    // An exception thrown by the task is logged and schedules nothing more, so the
                    // loop stays idle until startRetrying is called again.
                    Utils.logE(LOGTAG, e);
                }

            }
        };

        // The index is clamped to the last entry: attempt 0 waits 0 s, attempt 4 waits 3 s, and
        // attempt 12 or later waits 120 s.
        final int nextRetrialDelay = RETRIAL_DELAYS[Math.min(mRetrialAttempts, RETRIAL_DELAYS.length - 1)];
        Utils.logV(LOGTAG, "retrial scheduled for : " + nextRetrialDelay );
        mRetrialFuture = mExecutorService.schedule(futureTask, nextRetrialDelay, TimeUnit.SECONDS);
        // The count goes up after scheduling, so the first attempt of a run always uses the zero
        // delay.
        mRetrialAttempts++;
    }

    public synchronized void stopRetrying(){
        Utils.logV(LOGTAG, "stop retrying");
        mRetrying = false;
        if (mRetrialFuture != null){
            mRetrialFuture.cancel(true);
        }

        reset();
    }

    private synchronized void reset(){
        Utils.logV(LOGTAG, "reset");
        mRetrialAttempts = 0;
    }
}

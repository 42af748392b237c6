package to.talk.jalebi.utils;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Stopping the retries while an attempt runs ends them, even when that attempt then fails.
 */
public class RetryingTaskTest {

	@Test
	public void noAttemptAfterStopWhileOneRuns() throws Exception {
		final CountDownLatch running = new CountDownLatch(1);
		final AtomicInteger attempts = new AtomicInteger();
		RetryingTask task = new RetryingTask(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				attempts.incrementAndGet();
				running.countDown();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// a connection attempt cut short fails
				}
				return false;
			}
		});
		task.startRetrying();
		running.await();
		task.stopRetrying();
		Thread.sleep(1500);
		assertEquals(1, attempts.get());
	}
}

package to.talk.jalebi.utils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A FutureTask whose runnable's exception is reported when the task ends, instead of staying
 * hidden in a future that nobody reads.
 */
public class ExceptionThrowingFutureTask extends FutureTask<Void> {

	private static final String LOGTAG = "TalkTo_Executor";

	public ExceptionThrowingFutureTask(Runnable runnable) {
		super(runnable, null);
	}

	@Override
	protected void done() {
		try {
			get();
		} catch (CancellationException e) {
			// A cancelled task has no exception to report.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			Utils.logFatal(LOGTAG, cause instanceof Exception ? (Exception) cause : new RuntimeException(cause));
		}
	}
}

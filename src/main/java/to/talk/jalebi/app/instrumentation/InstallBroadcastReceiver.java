/*
 * Handles a broadcast carrying a "referrer" extra. A missing or empty value becomes "organic", and
 * any value containing "gmob" becomes "gmob". After 120 seconds the install-source metric is
 * reported through the graphite service from ServiceFactory. An intent with no extras reports
 * nothing.
 */
package to.talk.jalebi.app.instrumentation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.ExecutorUtils;

public class InstallBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Static, so every receiver instance shares this one scheduling thread.
	 */
	private static final ScheduledExecutorService scheduledExecutor = Executors
			.newScheduledThreadPool(1);

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		if (extras != null) {
			String referrer = extras.getString("referrer");
			if (referrer == null || referrer.length() == 0) {
				referrer = "organic";
			} else if (referrer.contains("gmob")) {
				referrer = "gmob";
			} 
			ExecutorUtils.scheduleOnExecutor(
				scheduledExecutor, 
				getRunnable(referrer),
				120L,
				TimeUnit.SECONDS);
		}

	}

	private Runnable getRunnable(final String referrer) {
		return new Runnable() {

			@Override
			public void run() {
				// Gives, for example, "android.na.android.installSource.organic.10s.sum", which
				// reportInstallSource uses directly as the metric name.
				String metricName = GraphiteMetrics.composeMetricNameForInstallSource(referrer);
				ServiceFactory serviceFactory = new ServiceFactory();
				IGraphiteService graphiteService = serviceFactory.getGraphiteService();
				graphiteService.reportInstallSource(metricName);
			}
		};
	}
}

/*
 * Records instrumentation metrics locally and posts them in batches to an HTTP endpoint. Each
 * report method wraps its work in a Runnable on a single-thread executor. reportMetric stamps the
 * time in seconds. It then persists the metric, or drops it when the metric is not always-reported
 * and more than a day has passed since the first app open. persistToDatabase inserts on the DB
 * executor and then starts the flush job if none is running. Each flush run marks stored rows for
 * removal, reads them and posts them. On success it deletes the marked rows and cancels the job
 * once the store is empty; on failure it unmarks them for the next run.
 */
package to.talk.jalebi.app.instrumentation;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.GraphiteMetric;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;
import to.talk.jalebi.store.SQLMetricStore;
import to.talk.jalebi.utils.AsyncHttpClient;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.HttpClient;
import to.talk.jalebi.utils.Utils;

@SuppressWarnings("unused")
public class GraphiteService implements IGraphiteService {
	
	private final String mContentType = "application/x-www-form-urlencoded";
	/**
	 * Read once, when the service is constructed.
	 */
	private final String mGraphiteHttpEndpoint =  AppConfiguration.getConfig().getGraphiteHttpEndpoint();
	private ScheduledFuture<?> mGraphiteCronJob;
	private final String LOGTAG = "Talkto_GraphiteClient";
	/**
	 * 600, used as the flush period with TimeUnit.SECONDS.
	 */
	private final int TEN_MINUTES = 10*60;
	private SQLMetricStore mMetricStore;
	private IKeyValueStore mKeyValueStore;
	private AsyncHttpClient mClient;
	private ExecutorService mExecutor;
	/**
	 * Set to false on the executor thread once the store shows the first message as reported. It
	 * is read on the caller's thread, so later calls skip submitting any work.
	 */
	private boolean reportFirstMessage = true;
	
	public GraphiteService(SQLMetricStore metricStore, IKeyValueStore keyValueStore){
		mClient = new AsyncHttpClient(new HttpClient());
		mExecutor = Executors.newSingleThreadExecutor();
		mMetricStore = metricStore;
		mKeyValueStore = keyValueStore;
		
		// Rows left from an earlier run start the flush job right away. Otherwise the job starts
		// only after the first metric is persisted.
		List<String> metrics = mMetricStore.getAllMetrics(); 
		if(metrics.size() > 0){
			scheduleCronJobToFlushMetrics();
		}
	}
	
	@Override
	public void reportFirstAppOpen() {
		Runnable runnable = new Runnable(){

			@Override
			public void run() {
				// An empty value means not yet reported. The key is set to "done" before
				// reporting, so later calls skip this block.
				if(mKeyValueStore.get("Metrics:FirstAppOpen").equals("")){
					mKeyValueStore.set("Metrics:FirstAppOpen", "done");
					Long firstAppOpen = getCurrentTimestampInSeconds();
					// Stored in seconds. reportMetric reads this same key to apply the one-day
					// window to metrics that are not always-reported.
					mKeyValueStore.set("Metrics:timeFistAppOpen", firstAppOpen.toString());
					// alwaysReport is true, so this metric bypasses the one-day window.
					GraphiteMetric firstAppOpen_Metric = new GraphiteMetric(GraphiteMetrics.FIRST_APP_OPEN, "1", true);
					reportMetric(firstAppOpen_Metric);
				}
			}
		};
		
		execute(runnable);
	}
	
	private long getCurrentTimestampInSeconds(){
		return System.currentTimeMillis()/1000;
	}
	@Override
	public void reportFirstAccountSelected(final ChatServiceType serviceType) {
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				// The key is set whether or not reportMetric keeps this one-day-windowed metric.
				if(mKeyValueStore.get("Metrics:FirstAccountSelectionKey").equals("")){
					mKeyValueStore.set("Metrics:FirstAccountSelectionKey", "done");
					String metricName = GraphiteMetrics.getMetricNameForServiceType(GraphiteMetrics.FIRST_ACCOUNT_SELECTED, serviceType);
					GraphiteMetric firstAccountSelection_Metric = new GraphiteMetric(metricName, "1", false);
					reportMetric(firstAccountSelection_Metric);
				}
			}
		};
		
		execute(runnable);
	}

	@Override
	public void reportFirstAccountAdded(final ChatServiceType serviceType) {
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				// Same one-time pattern, under its own key.
				String firstAccountAdded = mKeyValueStore.get("Metrics:FirstLogin");
				if(firstAccountAdded.equals("")){
					mKeyValueStore.set("Metrics:FirstLogin",  "done");
					String metricName = GraphiteMetrics.getMetricNameForServiceType(GraphiteMetrics.FIRST_ACCOUNT_ADDED, serviceType);
					GraphiteMetric firstAccountAdded_Metric = new GraphiteMetric(metricName, "1", false);
					reportMetric(firstAccountAdded_Metric);
				}
			}
		};
		
		execute(runnable);
	}
	
	@Override
	public void reportFirstMessageSent(final ChatServiceType serviceType) {
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				String firstMessageSent = mKeyValueStore.get("Metrics:FirstMessage");
				// Empty means report now. A value of "done" only clears the in-memory flag. Any
				// other value leaves the flag set, so later calls keep submitting.
				if(firstMessageSent.equals("")){
					reportFirstMessage = false;
					mKeyValueStore.set("Metrics:FirstMessage", "done");
					String metricName = 
							GraphiteMetrics.getMetricNameForServiceType(GraphiteMetrics.FIRST_MESSAGE_SENT, serviceType);
					GraphiteMetric firstMessageSent_Metric = new GraphiteMetric(metricName, "1", false);
					reportMetric(firstMessageSent_Metric);
				}else if(firstMessageSent.equals("done")){
					reportFirstMessage = false;
				}
			}
		};
		
		// Checked on the caller's thread, before any work is queued.
		if(reportFirstMessage){
			execute(runnable);
		}
	}
	
	@Override
	public void reportInstallSource(final String installSource) {
		Runnable run = new Runnable(){

			@Override
			public void run() {
				// installSource is already a full metric name, as composed by
				// InstallBroadcastReceiver.
				GraphiteMetric installSource_Metric = new GraphiteMetric(installSource, "1", true);
				reportMetric(installSource_Metric);
			}
			
		};
		execute(run);
	}

	@Override
	public void reportSocketTimeout() {
		Runnable run = new Runnable(){

			@Override
			public void run() {
				GraphiteMetric socketTimeout_Metric = new GraphiteMetric(GraphiteMetrics.SOCKET_TIMEOUT_METRIC, "1", true);
				reportMetric(socketTimeout_Metric);
			}
			
		};
		execute(run);
	}
	
	@Override
	public void reportSocketCreationTimeToGraphite(final float timeTaken) {
		Runnable run = new Runnable(){

			@Override
			public void run() {
				// The same sample goes to both the avg series and the max series. For example,
				// 1.5f is sent as "1.5".
				GraphiteMetric socketCreationTime_AvgMetric = new GraphiteMetric(
						GraphiteMetrics.SOCKET_CREATION_TIME_AVG, String.valueOf(timeTaken), true);
				
				GraphiteMetric socketCreationTime_MaxMetric = new GraphiteMetric(
						GraphiteMetrics.SOCKET_CREATION_TIME_MAX, String.valueOf(timeTaken), true);
				
				reportMetric(socketCreationTime_AvgMetric);
				reportMetric(socketCreationTime_MaxMetric);
			}
			
		};
		execute(run);
	}

	private void execute(Runnable runnable){
		ExecutorUtils.submitToExecutorService(mExecutor, runnable);
	}
	/**
	 * Example of the window with the first open stored at 1000: a metric at 87000 has a difference
	 * of 86000, which is under 86400, so it is kept. At 87400 the difference is 86400 and the
	 * metric is dropped. Without a stored first-open time, windowed metrics are dropped.
	 */
	private void reportMetric(GraphiteMetric metric){
		boolean alwaysReport = metric.isAlwaysReport();
		Long currentTimestamp = getCurrentTimestampInSeconds();
		metric.setTimestamp(currentTimestamp);
		String timeFirstAppOpenMetric = mKeyValueStore.get("Metrics:timeFistAppOpen");
		int A_DAY_IN_SECONDS = 24*60*60;
		
		if(alwaysReport){
			persistToDatabaseAndScheduleJob(metric);
		}else{
			if(timeFirstAppOpenMetric != null && !timeFirstAppOpenMetric.equals("")){
				long timeFirstOpen = Long.parseLong(timeFirstAppOpenMetric);
				long timeDiff = currentTimestamp - timeFirstOpen;
				if(timeDiff < A_DAY_IN_SECONDS){
					persistToDatabaseAndScheduleJob(metric);
				}
				
			}
		}
		
	}

	/**
	 * Scheduling happens inside persistToDatabase, after the insert lands.
	 */
	private void persistToDatabaseAndScheduleJob(GraphiteMetric metric) {
		Utils.logD(LOGTAG, "report metric: " + metric.getName());
		persistToDatabase(metric);
	}

	/**
	 * Synchronized with checkIfCronJobNeedsToContinue, so the null and cancelled checks don't
	 * interleave with a cancel. The first run comes after 60 s, then every 600 s.
	 */
	private synchronized void scheduleCronJobToFlushMetrics() {
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				// Rows are marked before being read. A successful post then deletes the rows
				// marked here, and a failure unmarks them for a retry.
				List<String> metricData = readMetricsFromDatabaseAndMarkForRemoval();
				Map<String, String> metricDataMap = convertMetricDataToMap(metricData);
				// With an empty store the map is empty and the posted body is the empty string.
				postBatchMetricsToHttpEndpoint(metricDataMap);
			}
		};
		
		Utils.logD(LOGTAG, "scheduling cron job");
		if(mGraphiteCronJob == null || mGraphiteCronJob.isCancelled()){
			ExecutorUtils executorUtils = new ExecutorUtils();
			mGraphiteCronJob = executorUtils.scheduleAtFixedRate(runnable, 60, TEN_MINUTES, TimeUnit.SECONDS);//1 min delay
		}else{
			Utils.logD(LOGTAG, "cron job already exists");
		}
	}

	private void postBatchMetricsToHttpEndpoint(Map<String, String> metricDataMap){
		Utils.logD(LOGTAG, "posting batch metrics");
		
		URI uri = URI.create(mGraphiteHttpEndpoint);
		String data = convertToString(metricDataMap);
		Utils.logD(LOGTAG, data);
		
		mClient.post(uri, mContentType, data, new ICallback<ICustomHttpResponse, ICustomHttpResponse>(){

			@Override
			public void success(ICustomHttpResponse param) {
				Utils.logD(LOGTAG, "Posted batch metrics Success");
				// The job stays scheduled after a failure, so the unmarked rows are retried on its
				// next run.
				mMetricStore.removeMetricsMarkedForRemoval();
				checkIfCronJobNeedsToContinue();
			}

			@Override
			public void failure(ICustomHttpResponse param) {
				Utils.logD(LOGTAG, "posting batch metrics failed");
				mMetricStore.unmarkAllEntriesForRemoval();
			}
		});
	}

	
	/**
	 * cancel(false) lets a running flush finish. A later persist sees isCancelled and schedules a
	 * fresh job.
	 */
	private synchronized void checkIfCronJobNeedsToContinue() {
		List<String> metrics = mMetricStore.getAllMetrics();
		
		if(metrics.size() == 0){
			if(mGraphiteCronJob != null){
				Utils.logD(LOGTAG, "cron job no longer needed");
				mGraphiteCronJob.cancel(false);
			}
		}else{
			Utils.logD(LOGTAG, "cron job still needed");
		}
	}
	/**
	 * The insert runs on the DB executor, so it can land after the flush job starts. A later run
	 * picks it up. The job is scheduled after the insert lands, so if a flush found the store empty
	 * and cancelled the job meanwhile, a new job is started for this metric.
	 */
	private void persistToDatabase(final GraphiteMetric metric){
		Utils.logD(LOGTAG, "persist to database" );
		Runnable run = new Runnable(){

			@Override
			public void run() {
				String name = metric.getName();
				String value = metric.getValue();
				String timestamp = String.valueOf(metric.getTimestamp());
				
				mMetricStore.addMetric(name, value, timestamp);
				scheduleCronJobToFlushMetrics();
			}
		};
		
		ExecutorUtils executorUtil = new ExecutorUtils();
		executorUtil.scheduleOnDBExecutor(run);
	}

	/**
	 * Joins entries as key=value pairs separated by "&", and the trailing "&" is trimmed. Values
	 * are not URL-encoded here. Order follows HashMap iteration, so the indices need not appear in
	 * sequence.
	 */
	private String convertToString(Map<String, String> metricDataMap) {
		String data = "";
		
		for(Map.Entry<String, String> entry : metricDataMap.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			data += key + "=" + value + "&";
		}
		if(data.length() > 0){
			data = data.substring(0, data.length()-1);
		}
		
		return data;
	}

	/**
	 * Indices follow list order: ["a","b"] becomes metric[0]=a and metric[1]=b.
	 */
	private Map<String, String> convertMetricDataToMap(List<String> metricData)	 {
		int i = 0;
		Map<String, String> dictionary = new HashMap<String, String>();
		for(String data : metricData){
			String key = "metric[" + i + "]";
			dictionary.put(key, data);
			i++;
		}
		
		return dictionary;
	}

	private List<String> readMetricsFromDatabaseAndMarkForRemoval() {
		mMetricStore.markAllForRemoval();
		return mMetricStore.getAllMetrics();
	}

}

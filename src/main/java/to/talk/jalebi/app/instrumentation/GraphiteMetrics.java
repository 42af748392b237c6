/*
 * Builds dotted metric-name strings under the shared prefix "android.na.android". Each name ends
 * in a window and aggregation suffix such as ".10s.sum". Fixed names are static constants. The two
 * helpers add a chat-service or install-source segment before that suffix.
 */
package to.talk.jalebi.app.instrumentation;

import java.util.HashMap;
import java.util.Map;

import to.talk.jalebi.app.businessobjects.ChatServiceType;

public class GraphiteMetrics {
	public static final String app = "android";
	public static final String serverNumber = "na";
	public static final String service = "android";
	
	/**
	 * Evaluates to "android.na.android"; every name below starts with it.
	 */
	public static final String common = app + "." + serverNumber + "." + service;
	
	/**
	 * Gives "android.na.android.firstAppOpen.na.10s.sum".
	 */
	public static final String FIRST_APP_OPEN = common + ".firstAppOpen" + ".na" + ".10s" + ".sum";
	public static final String FIRST_ACCOUNT_SELECTED = common + ".firstAccountSelected";
	public static final String FIRST_ACCOUNT_ADDED = common + ".firstAccountAdded";
	public static final String FIRST_MESSAGE_SENT = common + ".firstMessageSent";
	public static final String INSTALL_SOURCE = common + ".installSource";
	/**
	 * Gives "8secondsTimeout", so the timeout metric is
	 * "android.na.android.socketTimeouts.8secondsTimeout.10s.sum".
	 */
	private static final String SOCKET_TIMEOUT_IN_SECONDS = String.valueOf(8) + "secondsTimeout";
	public static final String SOCKET_TIMEOUT_METRIC = common + ".socketTimeouts." + SOCKET_TIMEOUT_IN_SECONDS + ".10s.sum";
	public static final String SOCKET_CREATION_TIME_AVG = common + ".socketCreationTimeSecondsAvg." 
								+ SOCKET_TIMEOUT_IN_SECONDS + ".10s.avg";
	public static final String SOCKET_CREATION_TIME_MAX = common + ".socketCreationTimeSecondsMax."
								+ SOCKET_TIMEOUT_IN_SECONDS + ".10s.max";
	
	/**
	 * For example, FIRST_ACCOUNT_ADDED with fb gives
	 * "android.na.android.firstAccountAdded.FACEBOOK.10s.sum".
	 */
	public static String getMetricNameForServiceType(String metricName, ChatServiceType serviceType){
		String serviceName = getServiceNameForType(serviceType);
		metricName += "." + serviceName;
		metricName += ".10s" + ".sum";
		
		return metricName;
	}
	
	/**
	 * The map is rebuilt on every call. A type outside these three, or null, gets null, which the
	 * concatenation in the caller writes as the text "null".
	 */
	private static String getServiceNameForType(ChatServiceType serviceType){
		Map<ChatServiceType, String> dict = new HashMap<ChatServiceType, String>();
		
		dict.put(ChatServiceType.gt, "GOOGLE");
		dict.put(ChatServiceType.fb, "FACEBOOK");
		dict.put(ChatServiceType.pp, "PINGPONG");
		
		return dict.get(serviceType);
	}

	/**
	 * For example, "gmob" gives "android.na.android.installSource.gmob.10s.sum".
	 */
	public static String composeMetricNameForInstallSource(String source) {
		String metricName = INSTALL_SOURCE;
		metricName += "." + source + ".10s" + ".sum";
		return metricName;
	}
}

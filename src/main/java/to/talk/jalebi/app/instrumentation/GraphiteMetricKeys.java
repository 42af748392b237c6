/*
 * Holds a single static, non-final string field named firstAppOpen.
 */
package to.talk.jalebi.app.instrumentation;

public class GraphiteMetricKeys {

	public static String firstAppOpen;
	
	
}

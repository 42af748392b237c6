/*
 * One named metric value to report, with a flag for always reporting it and a timestamp that is
 * set after construction.
 */
package to.talk.jalebi.app.businessobjects;

public class GraphiteMetric
{
	String mName;
	/**
	 * Stays 0 until setTimestamp is called; the setter stores the number exactly as given.
	 */
	long   mTimestampSeconds;
	String mValue;
	boolean mAlwaysReport;
	
	public GraphiteMetric(String name, String value, boolean alwaysReport)
	{
		mName = name;
		mValue = value;
		mAlwaysReport = alwaysReport;
	}	
	
	public String getName()
	{
		return mName;
	}
	
	public String getValue()
	{
		return mValue;
	}
	
	public boolean isAlwaysReport()
	{
		return mAlwaysReport;
	}
	
	public void setTimestamp(long timestamp)
	{
		mTimestampSeconds = timestamp;
	}

	public long getTimestamp()
	{
		return mTimestampSeconds;
	}
}

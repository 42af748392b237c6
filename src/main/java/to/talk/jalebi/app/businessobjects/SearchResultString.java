/*
 * A string with a start and an end index marking a span within it. The one-argument constructor
 * leaves both indices at 0.
 */
package to.talk.jalebi.app.businessobjects;

public class SearchResultString
{
	private String mString;
	private int mStartIndex;
	private int mEndIndex;

	public SearchResultString(String string)
	{
		mString = string;

		// start and end are defaulted to 0;
	}

	public SearchResultString(String string, int start, int end)
	{
		mString = string;
		mStartIndex = start;
		mEndIndex = end;
	}

	/**
	 * Neither index is checked against the string's length or against the other.
	 */
	public void setMarker(int start, int end)
	{
		mStartIndex = start;
		mEndIndex = end;
	}

	public String getString()
	{
		return mString;
	}

	public int start()
	{
		return mStartIndex;
	}

	public int end()
	{
		return mEndIndex;
	}
}

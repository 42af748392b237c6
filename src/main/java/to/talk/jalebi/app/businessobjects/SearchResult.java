/*
 * One contact search hit: title and subtext with marked spans, presence, favourite flag, id and
 * the search bucket it falls in. compareTo groups results by bucket and orders them by title
 * within each bucket.
 */
package to.talk.jalebi.app.businessobjects;

import to.talk.jalebi.device.ui.controllers.ContactFilter;

public class SearchResult implements Comparable<SearchResult>
{
	private final SearchResultString mTitle;
	private final SearchResultString mSubtext;
	private final Presence mPresence;
	private boolean mFavourite;
	private final String mId;
	private ContactFilter.SearchBucket mSearchBucket;

	public SearchResult(String id, SearchResultString title, SearchResultString subtext, Presence presence, ContactFilter.SearchBucket searchBucket, boolean favourite)
	{
		mId = id;
		mTitle = title;
		mSubtext = subtext;
		mPresence = presence;
		mSearchBucket = searchBucket;
		mFavourite = favourite;
	}

	public SearchResultString getTitle()
	{
		return mTitle;
	}

	public SearchResultString getSubtext()
	{
		return mSubtext;
	}

	public Presence getPresence()
	{
		return mPresence;
	}

	public String getId()
	{
		return mId;
	}

	public ContactFilter.SearchBucket getSearchBucket()
	{
		return mSearchBucket;
	}

	@Override
	public int compareTo(SearchResult searchResult)
	{
		// Earlier-declared buckets sort first: ordinals 0 and 2 give -2.
		int result = mSearchBucket.ordinal() - searchResult.getSearchBucket().ordinal();

		if (result == 0)
		{
			// Lowercasing first puts "apple" before "Banana"; plain compareTo would reverse them,
			// because uppercase letters sort before lowercase.
			result = mTitle.getString().toLowerCase().compareTo(searchResult.getTitle().getString().toLowerCase());
		}

		return result;
	}
	
	/**
	 * Changing the bucket moves this result in any later sort.
	 */
	public void setSearchBucket(ContactFilter.SearchBucket searchBucket)
	{
		mSearchBucket = searchBucket;
	}
	
	public boolean isFavourite()
	{
		return mFavourite;
	}
}

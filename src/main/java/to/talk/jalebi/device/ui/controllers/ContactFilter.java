/*
 * An Android Filter that turns a search query into a ranked list of contact results and hands that
 * list to a list updater. For an empty or blank query, every contact is listed in contact order
 * with bucket NO_MATCH. For any other query, the query becomes a case-insensitive word-start
 * pattern, and each contact is tried against the nickname, name and JID matchers in that order;
 * only the first hit is kept. Hits on recent contacts are moved up to the recent buckets, and the
 * results are then sorted and cut to the cap.
 */
package to.talk.jalebi.device.ui.controllers;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.businessobjects.SearchResult;
import to.talk.jalebi.app.businessobjects.SearchResultString;
import to.talk.jalebi.device.ui.ListViewUpdater;

public class ContactFilter extends Filter {

    /**
     * This cap applies only to non-empty queries; the empty-query listing is never trimmed.
     */
    public static final int MAX_SEARCH_RESULTS = 20;

    private ListViewUpdater mListViewUpdater;

    private List<Contact> mContacts;
    private List<String> mRecentContactIds;

    /**
     * The matchers are reused across calls. Before each match they hold the current query pattern
     * and the current contact, both set on them from outside.
     */
    private List<AbsMatcher> matcherList;

    public ContactFilter(ListViewUpdater listViewUpdater, List<Contact> contacts, List<String> recentContacts) {
        mContacts = contacts;
        mRecentContactIds = recentContacts;
        mListViewUpdater = listViewUpdater;
        initializeMatcherList();
    }

    @Override
    protected FilterResults performFiltering(CharSequence searchQuery) {
        Filter.FilterResults results = new FilterResults();
        List<SearchResult> matchedResults = new ArrayList<SearchResult>();

        if (isSearchQueryEmpty(searchQuery)) {
            for(Contact contact : mContacts) {
                // The subtext is the JID of the contact's first relationship, so each listed
                // contact is expected to have at least one relationship.
                SearchResultString subtext = new SearchResultString(contact.getRelationships().get(0).getContactJid());
                SearchResultString title = new SearchResultString(contact.getName());

                matchedResults.add(new SearchResult(contact.getId(), title, subtext, contact.getPresence(),
                        SearchBucket.NO_MATCH, contact.isFavourite()));
            }
        } else {
            matchedResults = getMatchedResults(searchQuery);
            // Sorting uses SearchResult's own ordering and happens before trimming. For example,
            // 35 hits are sorted and then reduced to the first 20.
            Collections.sort(matchedResults);

            if (matchedResults.size() > MAX_SEARCH_RESULTS) {
                // subList returns a view backed by the sorted list, not a separate copy.
                matchedResults = matchedResults.subList(0, MAX_SEARCH_RESULTS);
            }
        }

        results.values = matchedResults;
        results.count = matchedResults.size();

        return results;
    }

    private List<SearchResult> getMatchedResults(CharSequence searchQuery) {
        List<SearchResult> matchedResults = new ArrayList<SearchResult>();
        prepareMatcherList(searchQuery);

        for (Contact contact : mContacts) {
            // Matcher order sets priority. A contact that matches both nickname and name is
            // reported once, by the nickname matcher, because of the break below.
            for (AbsMatcher matcher : matcherList) {
                matcher.setContact(contact);

                if (matcher.match()) {
                    SearchResult result = matcher.getResult();
                    // Only FIRST_NAME and LAST_NAME_OR_JID have recent variants. A recent contact
                    // that lands in any other bucket keeps that bucket.
                    if (result.getSearchBucket().equals(SearchBucket.FIRST_NAME) && mRecentContactIds.contains(result.getId())) {
                        result.setSearchBucket(SearchBucket.FIRST_NAME_AND_RECENT);
                    }

                    if(result.getSearchBucket().equals(SearchBucket.LAST_NAME_OR_JID) && mRecentContactIds.contains(result.getId())){
                        result.setSearchBucket(SearchBucket.LAST_NAME_OR_JID_AND_RECENT);
                    }

                    matchedResults.add(result);
                    break;
                }
            }
        }

        return matchedResults;
    }

    private void initializeMatcherList() {
        matcherList = new ArrayList<AbsMatcher>();
        matcherList.add(new NicknameMatcher());
        matcherList.add(new NameMatcher());
        matcherList.add(new JidMatcher());
    }

    private void prepareMatcherList(CharSequence searchQuery) {
        String prefixString = searchQuery.toString().trim();
        // Quoting makes regex characters in the query literal, so "a.b" matches only that exact
        // text and not "axb".
        prefixString = Pattern.quote(prefixString);
        final String WORD_BOUNDARY = "\\b";
        // The leading \b anchors the query to the start of a word. The pattern finds "ann" in "Jo
        // Ann" but not in "Joanne".
        Pattern searchPattern = Pattern.compile(WORD_BOUNDARY + prefixString, Pattern.CASE_INSENSITIVE);

        for (AbsMatcher matcher : matcherList) {
            matcher.setPattern(searchPattern);
        }
    }

    private boolean isSearchQueryEmpty(CharSequence prefix) {
        return prefix == null || prefix.toString().trim().length() == 0;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // performFiltering here always sets values to a list, so every result reaches the updater.
        if (results.values != null) {
            mListViewUpdater.updateEventWithData(results.values);
        }
    }

    /**
     * The values are in order of priority
     */
    public enum SearchBucket {
        FIRST_NAME_AND_RECENT,
        FIRST_NAME,
        LAST_NAME_OR_JID_AND_RECENT,
        LAST_NAME_OR_JID,
        NUMBER,
        /**
         * The empty-query listing uses this bucket, and that listing is left unsorted.
         */
        NO_MATCH
    }
}

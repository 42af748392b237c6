/*
 * Matches the search pattern against the name of the contact's first relationship. The result
 * highlights the name match in the title and, if the pattern also occurs in the jid, in the
 * subtext. The bucket depends on whether the match starts at or after a space in the name.
 */
package to.talk.jalebi.device.ui.controllers;

import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.SearchResult;
import to.talk.jalebi.app.businessobjects.SearchResultString;

public class NameMatcher extends AbsMatcher {

    /**
     * getResult relies on this having returned true. A null name gives false and leaves the
     * matcher as it was.
     */
    @Override
    public boolean match() {
        boolean result = false;
        String name = mContact.getRelationships().get(0).getName();
        if (name != null) {
            mMatcher = mPattern.matcher(name);
            result = mMatcher.find();
        }
        return result;
    }

    @Override
    public SearchResult getResult() {
        Relationship defaultRelationship = mContact.getRelationships().get(0);

        SearchResultString title =
                new SearchResultString(defaultRelationship.getName(), mMatcher.start(),
                                       mMatcher.end());
        SearchResultString subtext;
        // reset reuses the same matcher on the jid, after which start and end refer to the jid.
        // That is why the title must be built first.
        if (defaultRelationship.getContactJid() != null
                && mMatcher.reset(defaultRelationship.getContactJid()).find()) {
            subtext = new SearchResultString(defaultRelationship.getContactJid(), mMatcher.start(),
                                             mMatcher.end());
        } else {
            subtext = new SearchResultString(defaultRelationship.getContactJid());
        }
        ContactFilter.SearchBucket searchBucket;
        // For the name "ab cd", the query "cd" starts at 3 and the space is at 2, so 2 <= 3 gives
        // LAST_NAME_OR_JID. The query "ab" starts at 0, so it gives FIRST_NAME. A name with no
        // space always gives FIRST_NAME.
        int spaceIdx = defaultRelationship.getName().indexOf(" ");
        if (spaceIdx != -1 && spaceIdx <= title.start()) {
            searchBucket = ContactFilter.SearchBucket.LAST_NAME_OR_JID;
        } else {
            searchBucket = ContactFilter.SearchBucket.FIRST_NAME;
        }
        return createSearchResult(title, subtext, searchBucket, mContact.isFavourite());
    }
}

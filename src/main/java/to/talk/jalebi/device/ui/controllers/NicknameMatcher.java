/*
 * Does the same search on the nickname of the contact's first relationship. The nickname match is
 * highlighted as the title, and the jid is searched again for a highlighted subtext. The bucket is
 * chosen by the position of the first space in the nickname relative to the match start.
 */
package to.talk.jalebi.device.ui.controllers;

import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.SearchResult;
import to.talk.jalebi.app.businessobjects.SearchResultString;

public class NicknameMatcher extends AbsMatcher {

    /**
     * Fails when the nickname is null. Only a true result leaves a matcher whose start and end
     * getResult can read.
     */
    @Override
    public boolean match() {
        boolean result = false;
        String nickname = mContact.getRelationships().get(0).getNickname();
        if (nickname != null) {
            mMatcher = mPattern.matcher(nickname);
            result = mMatcher.find();
        }
        return result;
    }

    @Override
    public SearchResult getResult() {
        Relationship defaultRelationship = mContact.getRelationships().get(0);

        SearchResultString title =
                new SearchResultString(defaultRelationship.getNickname(), mMatcher.start(),
                                       mMatcher.end());
        SearchResultString subtext;
        // Once the same matcher has been reset onto the jid, the nickname offsets are gone, so the
        // title has to be captured before this check. If the jid is null or does not match, the
        // subtext is left unhighlighted.
        if (defaultRelationship.getContactJid() != null
                && mMatcher.reset(defaultRelationship.getContactJid()).find()) {
            subtext = new SearchResultString(defaultRelationship.getContactJid(), mMatcher.start(),
                                             mMatcher.end());
        } else {
            subtext = new SearchResultString(defaultRelationship.getContactJid());
        }
        ContactFilter.SearchBucket searchBucket;
        // For the nickname "x yz", the query "yz" starts at 2 and the space is at 1, giving
        // LAST_NAME_OR_JID. A match at 0, or a nickname without a space, gives FIRST_NAME.
        int spaceIdx = defaultRelationship.getNickname().indexOf(" ");
        if (spaceIdx != -1 && spaceIdx <= title.start()) {
            searchBucket = ContactFilter.SearchBucket.LAST_NAME_OR_JID;
        } else {
            searchBucket = ContactFilter.SearchBucket.FIRST_NAME;
        }
        return createSearchResult(title, subtext, searchBucket, mContact.isFavourite());
    }
}

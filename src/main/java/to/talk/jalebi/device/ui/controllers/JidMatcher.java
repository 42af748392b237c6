/*
 * Matches the search pattern against the contact jid of the contact's first relationship, except
 * when that relationship's id has the fb chat service type. On a hit it builds a result whose
 * subtext highlights the matched span, placed in the LAST_NAME_OR_JID bucket.
 */
package to.talk.jalebi.device.ui.controllers;

import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.SearchResult;
import to.talk.jalebi.app.businessobjects.SearchResultString;

public class JidMatcher extends AbsMatcher {

    /**
     * Must return true before getResult is called, because getResult reads start and end from the
     * matcher set here. A null jid, or an fb relationship, gives false.
     */
    @Override
    public boolean match() {
        boolean result = false;
        if (mContact.getRelationships().get(0).getId()
                    .getChatServiceType() == ChatServiceType.fb) {
            result = false;
        } else {
            String contactJid = mContact.getRelationships().get(0).getContactJid();
            if (contactJid != null) {
                mMatcher = mPattern.matcher(contactJid);
                // find accepts a match anywhere in the jid, not only a match of the whole string.
                result = mMatcher.find();
            }
        }

        return result;
    }

    @Override
    public SearchResult getResult() {
        Relationship defaultRelationship = mContact.getRelationships().get(0);
        SearchResultString subtext =
                new SearchResultString(mContact.getRelationships().get(0).getContactJid(),
                                       mMatcher.start(), mMatcher.end());
        SearchResultString title = new SearchResultString(resolveDisplayTitle(defaultRelationship));
        ContactFilter.SearchBucket searchBucket = ContactFilter.SearchBucket.LAST_NAME_OR_JID;
        return createSearchResult(title, subtext, searchBucket, mContact.isFavourite());
    }

}

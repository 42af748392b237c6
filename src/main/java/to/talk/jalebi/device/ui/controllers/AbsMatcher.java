package to.talk.jalebi.device.ui.controllers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.SearchResult;
import to.talk.jalebi.app.businessobjects.SearchResultString;

/**
 * Base class for describing how a contact in the chat list will be matched by
 * search queries.
 */
abstract class AbsMatcher {

    protected Pattern   mPattern;
    protected Contact   mContact;
    protected Matcher   mMatcher;

    public void setPattern(Pattern pattern) {
        mPattern = pattern;
    }

    public void setContact(Contact contact) {

        mContact = contact;
        mMatcher = null; // no reuse of previous contacts matcher
    }

    /**
     * Prefers the nickname, then the name, then the contact JID. Only null falls through, so an
     * empty nickname or name is still returned as the title.
     */
    protected String resolveDisplayTitle(Relationship relation) {

        String title = relation.getNickname();

        if (title != null) {
            return title;
        }
        if (null != (title = relation.getName())) {
            return title;
        }

        return relation.getContactJid();
    }

    /**
     * Takes the id and presence from the contact given to setContact, so setContact must be called
     * before building a result.
     */
    protected SearchResult createSearchResult(
            SearchResultString title,
            SearchResultString subtext,
            ContactFilter.SearchBucket searchBucket,
            boolean favorite) {

        return new SearchResult(
           mContact.getId(),
           title,
           subtext,
           mContact.getPresence(),
           searchBucket,
           favorite);
    }


    /**
     * Try matching the contact against the search pattern
     * @return true - the contact should appear in the search results.
     */
    public abstract boolean match();

    /**
     * The contact match should produce a result that will be presented to the user
     * @return search result describing how the contact matched the search.
     */
    public abstract SearchResult getResult();
}

/*
 * Orders contacts by the position of their id in the given favourite id list. An id missing from
 * the list gets index -1, so that contact sorts ahead of every listed one.
 */
package to.talk.jalebi.app.features;

import java.util.Comparator;
import java.util.List;

import to.talk.jalebi.app.businessobjects.Contact;

public class ContactComparatorBasedOnOrderInFavouriteList implements Comparator<Contact> {

    private List<String> mFavouriteContactIds;

    public ContactComparatorBasedOnOrderInFavouriteList(final List<String> favouriteContactIds) {
        mFavouriteContactIds = favouriteContactIds;
    }

    @Override
    public int compare(final Contact lhs, final Contact rhs) {

        return mFavouriteContactIds.indexOf(lhs.getId())
                - mFavouriteContactIds.indexOf(rhs.getId());
    }
}

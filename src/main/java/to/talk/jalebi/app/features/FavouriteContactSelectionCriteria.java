/*
 * Selection criteria that accepts a contact only when it is marked favourite; the address book
 * entry and presence are ignored.
 */
package to.talk.jalebi.app.features;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Presence;

public class FavouriteContactSelectionCriteria implements IContactSelectionCriteria {

    @Override
    public boolean check(final AddressBookContact addressBookContact, final Presence presence,
            final boolean isContactFavorite) {

        return isContactFavorite;
    }

}

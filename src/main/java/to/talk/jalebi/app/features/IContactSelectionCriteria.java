/*
 * Decides whether a contact, given its presence and favourite flag, passes a filter;
 * OnlineContactSelectionCriteria is one implementation.
 */
package to.talk.jalebi.app.features;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Presence;

public interface IContactSelectionCriteria {
    boolean check(AddressBookContact addressBookContact, Presence presence, boolean isFavourite);
}

/*
 * Accepts every contact whose presence type is anything but OFFLINE; the contact itself and the
 * favourite flag play no part.
 */
package to.talk.jalebi.app.features;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ContactPresenceType;
import to.talk.jalebi.app.businessobjects.Presence;

public class OnlineContactSelectionCriteria implements IContactSelectionCriteria {
    @Override
    public boolean check(AddressBookContact addressBookContact, Presence presence, boolean isFavourite) {
        return !presence.getPresenceType().equals(ContactPresenceType.OFFLINE);
    }
}

/*
 * Accepts every contact regardless of its presence or favourite flag, because check returns true
 * unconditionally.
 */
package to.talk.jalebi.app.features;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Presence;

public class AllContactSelectionCriteria implements IContactSelectionCriteria {
    @Override
    public boolean check(AddressBookContact contact, Presence presence, boolean isFavourite) {
        return true;
    }
}

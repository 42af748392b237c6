/*
 * Orders contacts by the declaration order of their presence type, lower ordinal first, and breaks
 * ties with a case-insensitive name comparison.
 */
package to.talk.jalebi.app.features;

import java.util.Comparator;

import to.talk.jalebi.app.businessobjects.Contact;

public class ContactComparatorBasedOnPresence implements Comparator<Contact> {

    @Override
    public int compare(final Contact lhs, final Contact rhs) {

        // first criteria - presence
        int diff = lhs.getPresence().getPresenceType().ordinal()
                - rhs.getPresence().getPresenceType().ordinal();

        // second criteria - name
        if (diff == 0) {

            // Reached only when both presence types are the same.
            diff = lhs.getName().compareToIgnoreCase(rhs.getName());
        }

        return diff;

    }
}

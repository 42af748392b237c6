/*
 * Orders contacts alphabetically by name, ignoring case, so "alice" and "Alice" compare as equal.
 */
package to.talk.jalebi.app.features;

import java.util.Comparator;

import to.talk.jalebi.app.businessobjects.Contact;

public class ContactComparatorBasedOnName implements Comparator<Contact> {

    @Override
    public int compare(final Contact lhs, final Contact rhs) {

        return lhs.getName().compareToIgnoreCase(rhs.getName());

    }
}

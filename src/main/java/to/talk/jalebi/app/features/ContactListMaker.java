/*
 * Builds Contact objects from address book entries. Each one combines the presence of the entry's
 * first relationship, a favourite flag from the favourite id list and a resolved display name.
 * getContacts filters every address book contact through a selection criteria and sorts the result
 * with the given comparator. getContact builds a single contact by id and returns null for an
 * unknown id.
 */
package to.talk.jalebi.app.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IPresenceService;

public class ContactListMaker {

    private IAddressBookService mAddressBookService;
    private IPresenceService mPresenceService;

    public ContactListMaker(final IAddressBookService addressBookService,
            final IPresenceService presenceService) {

        this.mAddressBookService = addressBookService;
        this.mPresenceService = presenceService;
    }

    /**
     * Sorts in place the new list that composeContacts builds on each call, so the caller receives
     * a list it owns.
     */
    public List<Contact> getContacts(final IContactSelectionCriteria criteria,
            final Comparator<Contact> comparator) {

        List<Contact> contacts = composeContacts(criteria);
        Collections.sort(contacts, comparator);
        return contacts;
    }

    public Contact getContact(final String contactId) {

        AddressBookContact addressBookContact = mAddressBookService.getContact(contactId);

        // Presence and favourites are queried only when the contact exists; an unknown id returns
        // null with no further lookups.
        return (addressBookContact == null) ? null
                : createContact(
                        addressBookContact,
                        mPresenceService.getPresence(addressBookContact.getRelationships().get(0)
                                .getId()), mAddressBookService.getFavouriteContactIds()
                                .contains(contactId));
    }

    private List<Contact> composeContacts(final IContactSelectionCriteria criteria) {

        List<Contact> allContacts = new ArrayList<Contact>();
        // Fetched once per call rather than once per contact.
        List<String> favouriteContacts = mAddressBookService.getFavouriteContactIds();

        for (AddressBookContact addressBookContact : mAddressBookService.getAllContacts()) {

            boolean isFavourite = favouriteContacts.contains(addressBookContact.getId());
            Presence presence = mPresenceService.getPresence(addressBookContact.getRelationships()
                    .get(0).getId());

            // The criteria sees the presence and favourite flag before any Contact is built, so
            // rejected entries never get a display name resolved.
            if (criteria.check(addressBookContact, presence, isFavourite)) {

                Contact contact = createContact(addressBookContact, presence, isFavourite);
                allContacts.add(contact);
            }
        }

        return allContacts;
    }

    private Contact createContact(final AddressBookContact addressBookContact,
            final Presence presence, final boolean isFavourite) {
        String displayName = resolveDisplayName(addressBookContact);
        return (new Contact(addressBookContact.getId(), addressBookContact.getRelationships(),
                presence, displayName, isFavourite));
    }

    // nickname, unless missing or equal to the id; then name, then the id itself
    public String resolveDisplayName(final AddressBookContact contact) {
        // Example: a nickname "bob@x" equal to the remote id "bob@x" falls through to the name,
        // and if the name is null, "bob@x" is used.
        Relationship relationship = contact.getRelationships().get(0);
        String displayName = relationship.getNickname();
        if (displayName == null || displayName.equals(relationship.getId().getYou())) {
            displayName = relationship.getName();
            if (displayName == null) {
                displayName = relationship.getId().getYou();
            }
        }
        return displayName;
    }
}

/*
 * Address book callbacks whose bodies are all empty, so a subclass overrides only the events it
 * needs and the rest do nothing.
 */
package to.talk.jalebi.contracts.service;

import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressBookContact;

public abstract class IAddressBookListener
{
    public void contactAdded(AddressBookContact contact)
    {

    }

    /**
     * Receives both the previous contact and the updated one.
     */
    public void contactUpdated(AddressBookContact oldContact, AddressBookContact contact)
    {

    }

    public void contactRemoved(AddressBookContact contact)
    {

    }

    public void favouriteListUpdated(List<String> favouriteContactIdList)
    {

    }

    public void contactInfoUpdated(AddressBookContact contact)
    {

    }

    public void allContactsAvailable(String channel)
    {

    }
}

/*
 * Holds a version string and decides whether a new contact counts as an update of the old one.
 */
package to.talk.jalebi.contracts.service;

import to.talk.jalebi.app.businessobjects.AddressBookContact;

public interface IVersionHandler
{
    public void setVersion(String version);

    public String getVersion();

    public boolean isUpdatedContact(AddressBookContact oldContact, AddressBookContact newContact);

}

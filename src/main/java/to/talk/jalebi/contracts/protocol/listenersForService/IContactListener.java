package to.talk.jalebi.contracts.protocol.listenersForService;

import java.util.List;

import to.talk.jalebi.protocol.MetaContact;
import to.talk.jalebi.protocol.RosterContact;

/**
 * IContactListener informs callbacks about contacts and the availability of new addressbook versions.
 * 
 */
public interface IContactListener {

    public void newAddressBookVersion(String version);

    /**
     * A single contact arrives as a MetaContact, while bulk contacts arrive as RosterContacts
     * together with a jid.
     */
    public void newContact(MetaContact metaContact);

    public void newContacts(String jid, List<RosterContact> newRosterContacts);

    /**
     * Removal gives only the contact id, not the contact object.
     */
    public void removeContact(String contactId);
}

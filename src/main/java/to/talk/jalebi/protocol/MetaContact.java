/*
 * Groups roster contacts under a version and an id. Contacts are appended in arrival order to a
 * list that starts empty for each instance.
 */
package to.talk.jalebi.protocol;

import java.util.ArrayList;
import java.util.List;

public class MetaContact {

    private List<RosterContact> mContacts;
    private String mVersion;
    private String mId;

    public MetaContact(String version, String id) {
        this.mVersion = version;
        this.mId = id;
        mContacts = new ArrayList<RosterContact>();
    }

    public void setVCard(VCard vCard) {

    }

    /**
     * Duplicates are not checked, so the same contact can be added twice.
     */
    public void addContact(RosterContact contact) {
        mContacts.add(contact);
    }
}

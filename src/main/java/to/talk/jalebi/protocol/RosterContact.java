/*
 * Holds one roster entry for an account: the contact's JID, a nickname, two subscription states
 * and the folders the contact belongs to. Account and JID are fixed by the constructor. The
 * nickname and both subscription states start null, and folders start as an empty list.
 */
package to.talk.jalebi.protocol;

import java.util.ArrayList;
import java.util.List;

public class RosterContact {

    private String mJid;

    private String mNickname;

    private PresenceSubscriptionStatus mPresenceSubscriptionStatus;
    private ContactSubscriptionStatus mContactSubscriptionStatus;
    private List<String> mFolders = new ArrayList<String>();

    private String mAccount;

    public RosterContact(String account, String jid) {

        mJid = jid;
        mAccount = account;
    }

    public void setNickName(String name) {
        mNickname = name;
    }

    public void setPresenceSubscriptionStatus(PresenceSubscriptionStatus subscriptionState) {
        mPresenceSubscriptionStatus = subscriptionState;
    }

    public void setContactSubscriptionStatus(ContactSubscriptionStatus subscriptionStatus) {
        mContactSubscriptionStatus = subscriptionStatus;
    }

    public void addFolder(String folder) {

        mFolders.add(folder);
    }

    /**
     * Stores the given list itself rather than a copy. Later addFolder calls and edits through
     * getFolders therefore change the caller's list, and passing null makes the next addFolder
     * throw NullPointerException.
     */
    public void setFolders(List<String> folders) {

        mFolders = folders;
    }

    public String getAccount() {

        return mAccount;
    }

    public String getJid() {
        return mJid;
    }

    public String getNickname() {
        return mNickname;
    }

    public PresenceSubscriptionStatus getPresenceSubscriptionStatus() {
        return mPresenceSubscriptionStatus;
    }

    public List<String> getFolders() {
        return mFolders;
    }

    public ContactSubscriptionStatus getContactSubscriptionStatus() {
        return mContactSubscriptionStatus;
    }
}

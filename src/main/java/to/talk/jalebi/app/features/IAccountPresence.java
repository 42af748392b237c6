/*
 * Declares setting an account's presence type and its status text, the same two operations
 * IAccountManagement also offers.
 */
package to.talk.jalebi.app.features;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;

public interface IAccountPresence {

    void setPresence(Account account, AccountPresenceType presence);

    void setStatusMessage(Account account, String statusText);
}

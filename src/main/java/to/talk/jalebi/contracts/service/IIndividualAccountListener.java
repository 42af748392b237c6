/*
 * Notified with the account and its new state each time an account's state changes.
 */
package to.talk.jalebi.contracts.service;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountState;

public interface IIndividualAccountListener
{
    public void accountStateModified(Account account, AccountState state);
}

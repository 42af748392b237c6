/*
 * Notified each time an account is added or removed.
 */
package to.talk.jalebi.contracts.service;

import to.talk.jalebi.app.businessobjects.Account;

public interface IAccountsListener
{
    public void accountAdded(Account account);

    public void accountRemoved(Account account);
}

/*
 * Implements IAccountManagement with no behaviour: every void method returns without doing
 * anything and every lookup returns null. As a result, nothing is logged in, stored or reported to
 * listeners through this class.
 */
package to.talk.jalebi.app.features;

import java.util.List;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IAccountsListener;
import to.talk.jalebi.contracts.service.IIndividualAccountListener;
import to.talk.jalebi.service.IAccountLoginCallback;

public class AccountManagementWithMeta implements IAccountManagement {

    IAccountService mAccountService;

    /**
     * Listeners passed to either add method are not kept, so they never receive callbacks from
     * this class, and removing them has no effect.
     */
    @Override
    public void addIndividualAccountsListener(IIndividualAccountListener listener) {

    }

    @Override
    public void removeIndividualAccountsListener(IIndividualAccountListener listener) {

    }

    @Override
    public List<Account> getAccountList() {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public void setPresence(Account account, AccountPresenceType presence) {

    }

    @Override
    public void setStatusMessage(Account account, String statusMessage) {

    }

    @Override
    public void login(AccountCredentials credentials) {

    }

    @Override
    public void retryLogin(Account account) {

    }

    @Override
    public void addAccount(AccountCredentials credential, IAccountLoginCallback callback) {

    }

    @Override
    public void addAccountsListener(IAccountsListener listener) {

    }

    @Override
    public void resetCredentials(AccountCredentials credentials) {

    }

    @Override
    public void logout(String accountId) {

    }

    @Override
    public void removeAccountsListener(IAccountsListener listener) {

    }

    @Override
    public Account getAccountById(String accountId) {
        // Null for every id, including ids that were passed to addAccount or login.
        return null;
    }

    @Override
    public void removeAccount(String accountId) {

    }
}

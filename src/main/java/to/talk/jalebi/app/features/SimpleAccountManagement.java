/*
 * Implements IAccountManagement as a thin layer over IAccountService: every method passes its
 * arguments unchanged to one service call and returns that call's result, holding no state besides
 * the service reference. A few calls go to differently named service methods, which the comments
 * below point out.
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

public class SimpleAccountManagement implements IAccountManagement {
    /**
     * Set once in the constructor; all behaviour, including listener storage and threading, lies
     * in this service.
     */
    IAccountService mService;

    public SimpleAccountManagement(IAccountService accountService) {
        mService = accountService;
    }

    @Override
    public void addAccount(AccountCredentials credential, IAccountLoginCallback responseHandler) {
        // The service receives the callback as is, so the login result reaches responseHandler
        // straight from it.
        mService.addAccount(credential, responseHandler);
    }


    @Override
    public List<Account> getAccountList() {
        return mService.getAccountList();
    }

    @Override
    public void login(AccountCredentials credentials) {
        mService.login(credentials);
    }

    @Override
    public void setPresence(Account account, AccountPresenceType presence) {
        // Presence maps to the service's setAvailability.
        mService.setAvailability(account, presence);
    }

    @Override
    public void logout(String accountId) {
        mService.logout(accountId);
    }

    @Override
    public void addIndividualAccountsListener(IIndividualAccountListener listener) {
        mService.addIndividualAccountsListener(listener);
    }

    @Override
    public void removeAccount(String accountId) {
        mService.removeAccount(accountId);
    }

    @Override
    public void addAccountsListener(IAccountsListener listener) {
        mService.addAccountsListener(listener);
    }

    @Override
    public void setStatusMessage(Account account, String statusMessage) {
        mService.setStatusMessage(account, statusMessage);
    }

    @Override
    public void removeAccountsListener(IAccountsListener listener) {
        mService.removeAccountsListener(listener);
    }

    @Override
    public void removeIndividualAccountsListener(IIndividualAccountListener listener) {
        mService.removeIndividualAccountsListener(listener);
    }

    @Override
    public void resetCredentials(AccountCredentials credentials) {
        // Maps to resetAccountCredentials on the service.
        mService.resetAccountCredentials(credentials);
    }

    @Override
    public void retryLogin(Account account) {
        // Retries by Account object, whereas logout and removeAccount identify the account by id
        // string.
        mService.retryLogin(account);
    }

    @Override
    public Account getAccountById(String id) {
        // The interface names this parameter accountId; lookup is delegated with no null check
        // here, so an unknown id yields whatever the service returns.
        return mService.getAccountById(id);
    }
}

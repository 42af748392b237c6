/*
 * Contract for managing chat accounts. It covers adding and removing accounts, logging in and out,
 * verifying credentials, looking accounts up by id, service type or state, setting availability
 * and status, and registering two kinds of listener.
 */
package to.talk.jalebi.contracts.service;

import java.util.List;
import java.util.Set;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.service.IAccountLoginCallback;

public interface IAccountService
{
    public void setup(Set<String> connectedEntities);

    /**
     * Unlike login, this takes a callback that receives the result of the login attempt.
     */
    public void addAccount(AccountCredentials credentials,
        IAccountLoginCallback callback);

    public void removeAccount(String accountId);

    public void verifyCredentials(AccountCredentials credentials);

    public void logout(String accountId);

    public void login(AccountCredentials credentials);

    public Account getAccountById(String accountId);

    public List<Account> getAccountList();

    public List<Account> getAccountList(ChatServiceType serviceType);

    public List<Account> filterAccounts(AccountState state);

    public void retryLogin(Account account);

    public List<Account> getConnectedAccountList();

    public void setAvailability(Account account, AccountPresenceType presenceType);

    public void setStatusMessage(Account account, String statusMessage);

    public void changeAccountState(String accountId, AccountState accountState);

    /**
     * Account-list listeners hear about accounts being added and removed, while individual
     * listeners below hear about each account's state changes.
     */
    public void addAccountsListener(IAccountsListener accountListener);

    public void removeAccountsListener(IAccountsListener listener);

    public void addIndividualAccountsListener(IIndividualAccountListener accountListener);

    public void removeIndividualAccountsListener(IIndividualAccountListener listener);

    public void resetAccountCredentials(AccountCredentials accountCredentials);

}

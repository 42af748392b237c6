/*
 * Declares the account operations the app layer uses: adding, looking up and listing accounts,
 * logging in and out, retrying login, changing credentials, presence and status message, and
 * registering listeners for account-list and per-account changes. SimpleAccountManagement
 * implements it by passing each call straight to an IAccountService.
 */
package to.talk.jalebi.app.features;

import java.util.List;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;
import to.talk.jalebi.contracts.service.IAccountsListener;
import to.talk.jalebi.contracts.service.IIndividualAccountListener;
import to.talk.jalebi.service.IAccountLoginCallback;

public interface IAccountManagement {
    /**
     * The login outcome for the new account arrives through responseHandler, since the method
     * itself returns nothing.
     */
    void addAccount(AccountCredentials credential, IAccountLoginCallback responseHandler);

    Account getAccountById(String accountId);

    List<Account> getAccountList();

    void login(AccountCredentials credentials);

    void setPresence(Account account, AccountPresenceType presence);

    void logout(String accountId);

    void addIndividualAccountsListener(IIndividualAccountListener listener);

    void removeAccount(String accountId);

    void addAccountsListener(IAccountsListener listener);

    void setStatusMessage(Account account, String statusMessage);

    void removeAccountsListener(IAccountsListener listener);

    void removeIndividualAccountsListener(IIndividualAccountListener listener);

    void resetCredentials(AccountCredentials credentials);

    void retryLogin(Account account);
}

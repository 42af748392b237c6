/*
 * Clears the presence data held for an account whenever that account is or becomes offline, in a
 * credential or connection error, or still connecting. setup must be called after construction: it
 * subscribes to account state changes and then applies the same check to each existing account's
 * current state.
 */
package to.talk.jalebi.app.features;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IIndividualAccountListener;
import to.talk.jalebi.contracts.service.IPresenceService;

public class PresenceRemover {
    private IAccountService mAccountService;
    private IPresenceService mPresenceService;

    public PresenceRemover(IAccountService accountService, IPresenceService presenceService) {
        this.mAccountService = accountService;
        this.mPresenceService = presenceService;
    }

    /**
     * Subscribing first and scanning second means a state change during the scan is still caught,
     * at worst clearing presences twice.
     */
    public void setup() {
        mAccountService.addIndividualAccountsListener(new IIndividualAccountListener() {
            @Override
            public void accountStateModified(Account account, AccountState newState) {
                clearPresencesIfRequired(account, newState);
            }
        });

        for (Account account : mAccountService.getAccountList()) {
            clearPresencesIfRequired(account, account.getState());
        }
    }

    private void clearPresencesIfRequired(Account account, AccountState newState) {
        List<AccountState> states = Arrays.asList(AccountState.Offline,
                AccountState.BadCredentials,
                AccountState.ConnectionError,
                AccountState.Connecting);

        if (states.contains(newState)) {
            // Presences are keyed by the account username and cleared with the current time in
            // epoch milliseconds.
            mPresenceService.clearPresences(account.getCredentials().getUsername(), new Date().getTime());
        }
    }
}

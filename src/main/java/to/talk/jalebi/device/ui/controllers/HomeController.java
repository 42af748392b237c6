/*
 * Works out a roster state (NO_NETWORK, LOADING or NORMAL) from the network connection state and
 * the account states, and pushes it to the view through a UIEvent. registerView stores the event,
 * subscribes to account and connection changes, then refreshes once. Each later change runs the
 * same refreshState decision again. unregisterView drops both subscriptions. goOnline starts a
 * login for every account on a background executor.
 */
package to.talk.jalebi.device.ui.controllers;

import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.contracts.device.IConnectionStateListener;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IIndividualAccountListener;
import to.talk.jalebi.contracts.service.IServiceFactory;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.ExecutorUtils;

public class HomeController {
    /**
     * Set by registerView. refreshState dereferences it, so no refresh may run before a view has
     * registered.
     */
    private UIEvent<EventType, RosterState> mRosterStateChangeEvent;

    /**
     * An account change does not carry a connection state, so the current one is read from the
     * network manager.
     */
    private IIndividualAccountListener mAccountListener = new IIndividualAccountListener() {
        @Override public void accountStateModified(Account account, AccountState newState) {
            refreshState(mNetworkManager.getConnectionState());
        }
    };

    private IConnectionStateListener mConnectionStateListener = new IConnectionStateListener() {
        @Override public void connectionStateChanged(ConnectionState newState) {
            refreshState(newState);
        }
    };

    private IAccountService mAccountService;
    private NetworkManager  mNetworkManager;

    /**
     * The network manager is a shared instance. The account service comes from a new factory.
     */
    public HomeController() {
        IServiceFactory serviceFactory = new ServiceFactory();
        mAccountService = serviceFactory.getAccountService();
        mNetworkManager = NetworkManager.getInstance();
    }

    /**
     * The event is stored before the listeners are added, because a listener may fire as soon as
     * it is added and refreshState needs the event. The final refresh gives the view a state
     * without waiting for a change.
     */
    public void registerView(UIEvent<EventType, RosterState> rosterStateChangedEvent) {
        mRosterStateChangeEvent = rosterStateChangedEvent;
        mAccountService.addIndividualAccountsListener(mAccountListener);
        mNetworkManager.addConnectionStateListener(mConnectionStateListener);
        refreshState(mNetworkManager.getConnectionState());
    }

    /**
     * The checks run in order and the first match wins. A disconnected network gives NO_NETWORK
     * even while an account is Connecting. With Reconnecting, one Online account and none
     * Connecting, the result is LOADING. With Reconnecting and every account Offline or
     * BadCredentials, the result is NORMAL.
     */
    private void refreshState(ConnectionState newState) {
        RosterState rosterState;
        if (newState.equals(ConnectionState.NetworkDisconnected)) {
            rosterState = RosterState.NO_NETWORK;
        } else if (isAnyAccountConnecting()) {
            rosterState = RosterState.LOADING;
        } else if (newState.equals(ConnectionState.Reconnecting) && atLeastOneAccountActive()) {
            rosterState = RosterState.LOADING;
        } else {
            rosterState = RosterState.NORMAL;
        }
        mRosterStateChangeEvent.raiseEvent(EventType.ROSTER_STATE_CHANGED, rosterState);
    }

    /**
     * The Offline and BadCredentials counts are summed and compared with the total. For example, 3
     * accounts with 1 Offline and 1 BadCredentials gives 2 < 3, which is true. With no accounts, 0
     * < 0 is false.
     */
    private boolean atLeastOneAccountActive() {
        // If #accounts = #offline, then we DONT have atLeastOneAccountActive
        int offlineCount = mAccountService.filterAccounts(AccountState.Offline).size();
        int badCredCount = mAccountService.filterAccounts(AccountState.BadCredentials).size();
        int totalCount = mAccountService.getAccountList().size();
        return offlineCount + badCredCount < totalCount;
    }

    private boolean isAnyAccountConnecting() {
        return mAccountService.filterAccounts(AccountState.Connecting).size() > 0;
    }

    /**
     * Undoes the subscriptions made in registerView. The stored event reference is left in place.
     */
    public void unregisterView() {
        mNetworkManager.removeConnectionStateListener(mConnectionStateListener);
        mAccountService.removeIndividualAccountsListener(mAccountListener);
    }

    /**
     * The logins run on an executor, not on the caller's thread. Every listed account is logged in
     * with its credentials, whatever its current state.
     */
    public void goOnline() {
        new ExecutorUtils().scheduleNow(new Runnable() {
            @Override public void run() {
                for (Account account : mAccountService.getAccountList()) {
                    mAccountService.login(account.getCredentials());
                }
            }
        });
    }

    public enum RosterState {
        NO_NETWORK,
        LOADING,
        NORMAL
    }

    public enum EventType {
        ROSTER_STATE_CHANGED
    }
}

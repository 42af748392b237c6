/*
 * Keeps chat accounts in an in-memory map keyed by credential id, saves every change to the
 * account store, and runs login and logout through the chat protocol. setup must run first. It
 * hooks protocol presence, disconnection and network-state events and loads stored accounts. It
 * then logs out streams whose account is missing or not Online, and logs in accounts that should
 * be connected but have no stream. State changes go through changeAccountState, which saves the
 * account and notifies individual-account listeners. A login moves an account from Offline or
 * ConnectionError to Connecting, then to Online, BadCredentials or ConnectionError.
 */
package to.talk.jalebi.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.acra.ErrorReporter;

import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.AccountPresence;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.config.FeatureConfig;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.contracts.device.IConnectionStateListener;
import to.talk.jalebi.contracts.protocol.IChatProtocol;
import to.talk.jalebi.contracts.protocol.listenersForService.IDisconnectionListener;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IAccountsListener;
import to.talk.jalebi.contracts.service.IIndividualAccountListener;
import to.talk.jalebi.contracts.store.IAccountStore;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.protocol.IAccountPresenceListener;
import to.talk.jalebi.protocol.LoginFailureReason;
import to.talk.jalebi.protocol.PresenceStrategy;
import to.talk.jalebi.protocol.ProtocolAccountPresence;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.store.AccountDatabaseEntry;
import to.talk.jalebi.utils.Utils;

public class AccountService implements IAccountService {
    private static final String LOGTAG = "Talkto_AccountService";
    private IChatProtocol mProtocol;
    /**
     * Accounts keyed by AccountCredentials.getId(). The synchronized wrapper covers single calls
     * but not iteration over values(). Callers such as changeAccountState expect the id to be
     * present.
     */
    private Map<String, Account> mAccounts = Collections.synchronizedMap(new HashMap<String, Account>());
    /**
     * Listeners told when accounts are added or removed. The fire methods lock this set while
     * iterating, as iteration over a synchronized set requires.
     */
    private final Set<IAccountsListener> mAccountsListeners = Collections.synchronizedSet(new HashSet<IAccountsListener>());
    /**
     * Listeners told of each state change made through changeAccountState, and of presence updates
     * that come from the protocol.
     */
    private final Set<IIndividualAccountListener> mIndividualAccountsListeners = Collections.synchronizedSet(new HashSet<IIndividualAccountListener>());
    private IAccountServiceConverter mConverter;
    private IAccountStore mAccountStore;
    /**
     * Logout callbacks recorded per account id by the private logout; a later logout for the same
     * id replaces the earlier entry.
     */
    private Map<String, ICallback<Void, Void>> mLogoutCallbacks = Collections.synchronizedMap(new HashMap<String, ICallback<Void, Void>>());

    /**
     * The converter is built here and the protocol and store are injected; nothing is registered
     * with them until setup runs.
     */
    public AccountService(IChatProtocol chatProtocol, IAccountStore accountStore) {
        mProtocol = chatProtocol;
        mConverter = new AccountServiceConverter();
        mAccountStore = accountStore;
    }

    @Override
    public void setup(Set<String> connectedEntities) {
        attachListeners();
        loadAccountsFromDatabase();
        syncAccountsWithConnectedStreams(connectedEntities);
        requestPresenceSyncForAllGoogleAccountsThatAreOnline();
    }

	@Override
	public void addAccount(final AccountCredentials credentials, final IAccountLoginCallback addAccountCallback) {
		final PresenceStrategy strategy = chooseLoginStrategy(credentials);
		// A default presence is sent with this first login, since there is no stored availability
		// to use yet.
		final AccountPresence presence = new AccountPresence();
		
		// Holds the retrying callback so the login call below can hand it to the protocol
		final List<ICallback<Map<String,String>, LoginFailureReason>> list = new ArrayList<ICallback<Map<String,String>, LoginFailureReason>>();
		
		ICallback<Map<String, String>, LoginFailureReason> callback = new ICallback<Map<String,String>, LoginFailureReason>() {
			
			@Override
			public void success(Map<String, String> result) {
				Account account = new Account(credentials);
				// Adding first stores and announces the account in its initial state. The token,
				// and for gt the refresh token, are set afterwards and saved by the
				// changeAccountState call, which persists the whole account.
				addAccount(account);
                account.getCredentials().setToken(result.get("token"));
				updatePasswordForGoogleAccount(result, account.getCredentials());
            	changeAccountState(account.getCredentials().getId(), AccountState.Online);
				addAccountCallback.accountLoginSuccess();
			}
			
			@Override
			public void failure(LoginFailureReason reason) {
				// Only INVALID_CREDS counts as rejected credentials; UNKNOWN and any other reason
				// are reported as connection failures, with the reason passed on.
				switch(reason){
					case INVALID_CREDS:
						 addAccountCallback.accountLoginFailure();
						break;
					case UNKNOWN:
					default:
						addAccountCallback.loginConnectionFailure(reason);
				}
			}
		};
		
		RetryingCallback<Map<String, String>, LoginFailureReason> retryingCallback;
		// The retrying callback is built from this callable, so the callable cannot capture it
		// directly and instead reads it from the list each time it runs.
		Callable callable = new Callable() {

			@Override
			public Object call() throws Exception {
				mProtocol.login(mConverter.convertFromAccountCredentials(credentials), strategy, mConverter.convertToProtocolAccountPresence(presence), list.get(0));
				return null;
			}
		};
		
		retryingCallback = new RetryingCallback<Map<String,String>, LoginFailureReason>(callable, callback, new SimpleRetrialStrategy());
		
		// Must come before callable.call(), otherwise list.get(0) finds an empty list and the call
		// throws.
		list.add(retryingCallback);
		try {
			callable.call();
		} catch (Exception e) {
			// An exception thrown synchronously by the login call goes straight to the plain
			// callback as UNKNOWN, bypassing the retrying wrapper.
			callback.failure(LoginFailureReason.UNKNOWN);
		}
	}
	
    @Override
    public void login(final AccountCredentials credentials){
        final String accountId = credentials.getId();
        final Account account = mAccounts.get(credentials.getId());
        if(Arrays.asList(new AccountState[]{AccountState.Offline, AccountState.ConnectionError}).contains(account.getState())) {
        	// Moving to Connecting before calling the protocol means a second login call made
        	// meanwhile fails the state check above.
        	changeAccountState(credentials.getId(), AccountState.Connecting);
        	
        	final PresenceStrategy strategy = chooseLoginStrategy(credentials);
    		
    		// Holds the retrying callback so the login call below can hand it to the protocol
    		final List<ICallback<Map<String,String>, LoginFailureReason>> list = new ArrayList<ICallback<Map<String,String>, LoginFailureReason>>();
    		
    		ICallback<Map<String, String>, LoginFailureReason> callback = new ICallback<Map<String,String>, LoginFailureReason>() {
    			
    			@Override
    			public void success(Map<String, String> result) {
    				// Looks the account up again and uses its current credentials, not the
    				// captured ones, so the token lands on whatever credentials the account holds
    				// now.
    				Account account = mAccounts.get(credentials.getId());
                    AccountCredentials accountCredentials = account.getCredentials();
                    accountCredentials.setToken(result.get("token"));
                    updatePasswordForGoogleAccount(result, accountCredentials);
                    changeAccountState(account.getCredentials().getId(), AccountState.Online);
    			}
    			
    			@Override
    			public void failure(LoginFailureReason reason) {
    				// INVALID_CREDS parks the account in BadCredentials, which the login check,
    				// network reconnect and startup re-login all skip. Every other reason becomes
    				// ConnectionError, which a network Connected event or a disconnection will
    				// retry.
    				switch(reason){
    					case INVALID_CREDS:
    						changeAccountState(accountId, AccountState.BadCredentials);
    						break;
    					case UNKNOWN:
    					default:
    						changeAccountState(accountId, AccountState.ConnectionError);
    				}
    			}
    		};
    		
    		RetryingCallback<Map<String, String>, LoginFailureReason> retryingCallback;
    		Callable callable = new Callable() {

    			@Override
    			public Object call() throws Exception {
    				// Uses the account's stored availability, read each time the callable runs,
    				// rather than the fresh default presence that addAccount sends.
    				mProtocol.login(mConverter.convertFromAccountCredentials(credentials), strategy, mConverter.convertToProtocolAccountPresence(account.getAvailability()), list.get(0));
    				return null;
    			}
    		};
    		
    		retryingCallback = new RetryingCallback<Map<String,String>, LoginFailureReason>(callable, callback, new SimpleRetrialStrategy());
    		
    		list.add(retryingCallback);
    		try {
    			callable.call();
    		} catch (Exception e) {
    			callback.failure(LoginFailureReason.UNKNOWN);
    		}
        }
    }

    /**
     * Only gt accounts replace their stored password with the refresh-token value from the login
     * result; other service types keep the password they were given.
     */
    private void updatePasswordForGoogleAccount(Map<String, String> result, AccountCredentials accountCredentials) {
        if(accountCredentials.getChatServiceType().equals(ChatServiceType.gt)){
            accountCredentials.setPassword(result.get("refresh-token"));
        }
    }

	@Override
    public void removeAccount(String accountId) {
        final Account account = mAccounts.get(accountId);
        if(account != null) {
            if(Arrays.asList(new AccountState[]{AccountState.Offline, AccountState.BadCredentials}).contains(account.getState())){
                removeAccountFromListOfAccountsAndFireListeners(account);
            }
            else {
                logout(accountId, new ICallback<Void, Void>() {
                    @Override
                    public void success(Void result) {
                        removeAccountFromListOfAccountsAndFireListeners(account);
                    }
                });
            }
        }
    }

    @Override
    public void changeAccountState(String accountId, AccountState newAccountState) {
        Account account = mAccounts.get(accountId);
        account.setState(newAccountState);
        saveAccountToDatabase(account);
        fireIndividualAccountsListeners(account, newAccountState);
    }

    @Override
    public void verifyCredentials(AccountCredentials credential) {
    	
    }

    @Override
    public Account getAccountById(String accountId){
        Account account = mAccounts.get(accountId);
        if(account == null){
            Utils.logFatal(LOGTAG, "Account does not exist" + accountId);
            new FeatureFactory().getContactRemover().deleteContactsForAccount(accountId);
        }
        return account;
    }

    @Override
    public void setAvailability(Account account, AccountPresenceType type) {
        AccountPresence accountPresence = account.getAvailability();
        AccountPresence newAccountPresence = new AccountPresence(type, accountPresence.getStatusMessage());
        if(!account.getCredentials().getChatServiceType().equals(ChatServiceType.gt)) {
            account.setAvailability(newAccountPresence);
            saveAccountToDatabase(account);
        }
        sendAvailabilityInfo(account, newAccountPresence);
    }

    @Override
    public void setStatusMessage(Account selectedAccount, String statusMessage) {
        AccountPresence presence = selectedAccount.getAvailability();
        presence.setStatusMessage(statusMessage);
        saveAccountToDatabase(selectedAccount);
        sendAvailabilityInfo(selectedAccount, presence);
    }
    
    @Override
    public void resetAccountCredentials(AccountCredentials newCredentials) {
    	String id = newCredentials.getId();
    	Account account = mAccounts.get(id);
    	account.setCredentials(newCredentials);
    	changeAccountState(id, AccountState.ConnectionError);
    }

    @Override
    public void retryLogin(Account account) {
        AccountCredentials credentials = account.getCredentials();
        changeAccountState(credentials.getId(), AccountState.Offline);
        login(credentials);
    }

    @Override
    public void logout(String accountId) {
        logout(accountId, new ICallback<Void,Void>(){});
    }

    @Override
    public List<Account> getConnectedAccountList() {
        List<Account> list = new ArrayList<Account>();
        for(Account account : mAccounts.values()){
            if(account.isConnected())
                list.add(account);
        }
        return list;
    }
    
    @Override
	public List<Account> filterAccounts(AccountState state) {
    	List<Account> list = new ArrayList<Account>();
        for(Account account : mAccounts.values()){
            if(account.getState().equals(state))
                list.add(account);
        }
        return list;
	}
        
    @Override
    public List<Account> getAccountList() {
        // Returns a copy, so changes to the list don't affect mAccounts.
        return new ArrayList<Account>(mAccounts.values());
    }
    
    @Override
    public List<Account> getAccountList(ChatServiceType serviceType) {
        List<Account> list = new ArrayList<Account>();
        for(Account account : mAccounts.values()){
            if(account.getCredentials().getChatServiceType().equals(serviceType))
                list.add(account);
        }
        return list;
    }

    /**
     * Puts the account under its id, replacing any account with the same id. It then refreshes the
     * crash-report account list, saves the account and notifies accounts listeners.
     */
    public void addAccount(Account account) {
        AccountCredentials credentials = account.getCredentials();
        String id = credentials.getId();
        mAccounts.put(id, account);
        reportAccountListToACRA();
        saveAccountToDatabase(account);
        fireAccountsAddedListeners(account);
    }

    @Override
    public void addAccountsListener(IAccountsListener listener) {
        mAccountsListeners.add(listener);
    }

    @Override
    public void removeAccountsListener(IAccountsListener listener) {
        mAccountsListeners.remove(listener);
    }

    @Override
    public void addIndividualAccountsListener(IIndividualAccountListener listener) {
        mIndividualAccountsListeners.add(listener);
    }

    @Override
    public void removeIndividualAccountsListener(IIndividualAccountListener listener) {
        mIndividualAccountsListeners.remove(listener);
    }

    public void fireAccountRemovedListeners(Account account){
        synchronized (mAccountsListeners) {
            for (IAccountsListener listener : mAccountsListeners) {
                listener.accountRemoved(account);
            }
        }
    }

    /**
     * Holds the set's lock while iterating, so listeners added or removed from other threads wait
     * until every listener has been called.
     */
    public void fireIndividualAccountsListeners(Account account, AccountState stateModified){
        synchronized (mIndividualAccountsListeners) {
            for (IIndividualAccountListener listener : mIndividualAccountsListeners) {
                listener.accountStateModified(account, stateModified);
            }
        }
    }

    /**
     * The presence goes out on a channel the converter builds from username and service type, not
     * on the account id used as the map key.
     */
    private void sendAvailabilityInfo(Account account, AccountPresence accountPresence) {
        PresenceStrategy strategy = chooseLoginStrategy(account.getCredentials());
        String channel = getChannel(account);
        mProtocol.sendAvailabilityInfo(channel, strategy, mConverter.convertToProtocolAccountPresence(accountPresence));
    }

    private void syncAccountsWithConnectedStreams(Set<String> connectedEntities) {
        // Stale streams are logged out first, then accounts without a stream are logged in. Online
        // accounts that still have a stream are left untouched by both steps.
        disconnectEntitiesForWhichAccountsAreNotOnline(connectedEntities);
        loginAllPreviouslyConnectedAccounts(connectedEntities);
    }

    /**
     * Only gt accounts that are still Online once the sync step finishes ask the protocol for a
     * presence sync.
     */
    private void requestPresenceSyncForAllGoogleAccountsThatAreOnline() {
        for(Account account : mAccounts.values()) {
            if(account.getState().equals(AccountState.Online)) {
                if (account.getCredentials().getChatServiceType().equals(ChatServiceType.gt))
                    mProtocol.requestPresenceSync(mConverter.convertFromAccountCredentials(account.getCredentials()));
            }
        }
    }

    private void loginAllPreviouslyConnectedAccounts(Set<String> connectedEntities) {
        for(Account account : mAccounts.values()) {
            String channel = account.getCredentials().getId();
            // Any state other than Offline or BadCredentials means the account was meant to be
            // connected. For example, a stored Online account missing from connectedEntities is
            // set to ConnectionError, which login accepts, and then becomes Connecting.
            boolean accountIsNotOffline = !Arrays.asList(new AccountState[]{AccountState.Offline, AccountState.BadCredentials}).contains(account.getState());
            boolean accountNotConnectedInStreamManager = !connectedEntities.contains(channel);
            if(accountIsNotOffline && accountNotConnectedInStreamManager) {
                changeAccountState(channel, AccountState.ConnectionError);
                login(account.getCredentials());
            }
        }
    }

    private void disconnectEntitiesForWhichAccountsAreNotOnline(Set<String> connectedEntities) {
        for(String entity : connectedEntities) {
            final Account account = mAccounts.get(entity);
            // The logout result is ignored for these streams, so no account state changes here.
            ICallback<Void, Void> emptyLogoutCallback = new ICallback<Void, Void>() {
            };
            // A stream with no matching account is logged and closed.
            if(account == null){
                Utils.logE(LOGTAG, "Connected stream present for a removed account");
                mProtocol.logout(entity,emptyLogoutCallback);
                continue;
            }

            // Streams stay open only for Online accounts; any other state closes the stream while
            // the account keeps its state.
            if(!account.getState().equals(AccountState.Online)){
                mProtocol.logout(entity,emptyLogoutCallback);
            }
        }
    }

    private void loadAccountsFromDatabase() {
        // Fills the map straight from the store without firing listeners or saving again; a later
        // entry with the same id overwrites an earlier one.
        List<AccountDatabaseEntry> accountList = mAccountStore.getAllAccounts();
        for(AccountDatabaseEntry entry : accountList) {
            Account account = convertToAccount(entry);
            mAccounts.put(account.getCredentials().getId(), account);
        }
    }

    private Account convertToAccount(final AccountDatabaseEntry entry) {
        // Builds the account with double-brace initializer blocks: the credentials subclass sets
        // the stored token, and the account subclass maps the stored state and rebuilds the
        // presence. valueOf throws IllegalArgumentException if a stored name matches no enum
        // constant.
        Account account = new Account(new AccountCredentials(entry.getEmail(), entry.getPassword(), ChatServiceType.valueOf(entry.getChatServiceType())){{
            setToken(entry.getToken());
        }}){{
            setAppropriateState();
            createAndSetAccountPresence();
        }

        private void setAppropriateState() {
            // In-between states collapse on load. LoggingOut becomes Offline, and any state not
            // listed, such as Connecting, becomes ConnectionError so that startup will log it in
            // again.
            AccountState accountState = AccountState.valueOf(entry.getState());
            switch (accountState){
                case Offline:
                case LoggingOut:
                    setState(AccountState.Offline);
                    break;
                case Online:
                    setState(AccountState.Online);
                    break;
                case BadCredentials:
                    setState(AccountState.BadCredentials);
                    break;
                default:
                    setState(AccountState.ConnectionError);
                    break;
            }
        }

        private void createAndSetAccountPresence() {
            // The stored availability type name and status message become the account's presence.
            AccountPresenceType type = AccountPresenceType.valueOf(entry.getAvailability());
            AccountPresence presence = new AccountPresence(type, entry.getStatus());
            setAvailability(presence);
        }
        };
        return account;
    }

    private PresenceStrategy chooseLoginStrategy(AccountCredentials credentials) {
        // Only gt accounts can use PresenceSync, and only when the feature flag is on; every other
        // case uses SimplePresence.
        PresenceStrategy strategy;
        if(credentials.getChatServiceType().equals(ChatServiceType.gt)) {
            if(FeatureConfig.getInstance().isGooglePresenceSyncEnabled())
                strategy = PresenceStrategy.PresenceSync;
            else
                strategy = PresenceStrategy.SimplePresence;
        } else {
            strategy = PresenceStrategy.SimplePresence;
        }
        return strategy;
    }


    private String getChannel(Account account) {
        AccountCredentials credentials = account.getCredentials();
        return mConverter.convertToChannel(credentials.getUsername(), credentials.getChatServiceType());
    }

    /**
     * Rows are written with username and service type, the same pair used to delete them on
     * removal. Enums are stored via toString and read back in convertToAccount with valueOf, so
     * the two must match.
     */
    private void saveAccountToDatabase(Account account){
        AccountCredentials credentials = account.getCredentials();
        AccountDatabaseEntry entry = new AccountDatabaseEntry(
                credentials.getUsername(), credentials.getPassword(),
                credentials.getChatServiceType().toString(), credentials.getToken(),
                account.getAvailability().getStatusMessage(), account.getAvailability().getType().toString(),
                account.getState().toString());
        mAccountStore.saveAccount(entry);
    }

    private void attachListeners() {
        mProtocol.addAccountPresenceListener(new IAccountPresenceListener() {
            @Override
            public void presenceChanged(String channel, ProtocolAccountPresence sharedPresence) {
                Account account = mAccounts.get(channel);
                account.setAvailability(mConverter.convertFromProtocolAccountPresence(sharedPresence));
                fireIndividualAccountsListeners(account, AccountState.Online);
            }
        });
        mProtocol.addDisconnectionListener(new IDisconnectionListener() {
            @Override
            public void onDisconnection(String channel) {
                Account account = mAccounts.get(channel);
                if(account != null){
                    if (account.getState().equals(AccountState.LoggingOut)) {
                        changeAccountState(channel, AccountState.Offline);
                        Utils.logE(LOGTAG, "on Disconnection fired for an account in logging out state");
                    } else if(!Arrays.asList(new AccountState[]{AccountState.Offline, AccountState.LoggingOut}).contains(account.getState())) {
                        changeAccountState(channel, AccountState.ConnectionError);
                        login(account.getCredentials());
                    }
                }
            }
        });
        NetworkManager.getInstance().addConnectionStateListener(new IConnectionStateListener() {
            @Override
            public void connectionStateChanged(ConnectionState newState) {
                // Only the change to Connected matters; each ConnectionError account is then
                // logged in again.
                if (newState.equals(ConnectionState.Connected)) {
                    reconnectAccounts();
                }
            }

            private void reconnectAccounts() {
                // Iterates a snapshot of the values, so changes to the map during the loop don't
                // disturb iteration.
                for (Account account : new ArrayList<Account>(mAccounts.values())) {
                    if (account.getState().equals(AccountState.ConnectionError))
                        login(account.getCredentials());
                }
            }
        });
    }

    private void reportAccountListToACRA() {
        // Attaches the current account ids to ACRA crash reports as custom data, refreshed after
        // every add and remove.
        String accountList = Utils.createAccountList(mAccounts.keySet());
        ErrorReporter.getInstance().putCustomData("talkto_accountList", accountList);
    }

    private void fireAccountsAddedListeners(Account account) {
        synchronized (mAccountsListeners) {
            for (IAccountsListener listener : mAccountsListeners)
                listener.accountAdded(account);
        }
    }

    private void logout(final String accountId, final ICallback<Void, Void> logoutCallback) {
        // The callback is recorded before the state change and before the protocol call.
        mLogoutCallbacks.put(accountId, logoutCallback);
        changeAccountState(accountId, AccountState.LoggingOut);
        mProtocol.logout(accountId, new ICallback<Void, Void>() {
            @Override
            public void success(Void result) {
                changeAccountState(accountId, AccountState.Offline);
                logoutCallback.success(result);
            }

            // A failed logout changes nothing and the caller's callback is not called. The account
            // stays in LoggingOut until a disconnection event moves it to Offline.
            @Override
            public void failure(Void result) {
            }
        });
    }

    private void removeAccountFromListOfAccountsAndFireListeners(Account account) {
        // Removal runs in this order: the in-memory map, the crash-report list, the store row
        // (keyed by username and service type), then listeners. By the time listeners run, the
        // account is already gone from mAccounts.
        AccountCredentials credentials = account.getCredentials();
        mAccounts.remove(credentials.getId());
        reportAccountListToACRA();
        mAccountStore.removeAccount(credentials.getUsername(), credentials.getChatServiceType().toString());
        fireAccountRemovedListeners(account);
    }
}

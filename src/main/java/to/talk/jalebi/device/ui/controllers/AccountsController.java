package to.talk.jalebi.device.ui.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.config.FeatureConfig;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.app.features.IAccountManagement;
import to.talk.jalebi.contracts.device.IConnectionStateListener;
import to.talk.jalebi.contracts.service.IAccountsListener;
import to.talk.jalebi.contracts.service.IIndividualAccountListener;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.utils.ExecutorUtils;

/**
 * Acts as a bridge between the user interface components concerning accounts
 * and the classes that provide the implementation. For the UI to get access to
 * the business objects, and apply interaction we use this class.
 */

@SuppressWarnings("deprecation")
public class AccountsController {

	/**
	 * Receives account, connectivity and connecting-state changes from the controller.
	 */
	public static interface AccountsControllerListener {
		/**
		 * Indicates that the account list has been modified
		 *
		 * @param accountList
		 *            the new list of accounts
		 */
		void chatAccountListModified(List<Account> accountList);

		void networkConnectivityAvailable();

		void networkConnectivityNotAvailable();

		void connectionReconnecting();

		void accountConnecting();

		void noAccountsConnecting();

		void reflectPresenceChange();

	}

	private ExecutorUtils mExecutorUtils;

	private IAccountManagement mAccountManagementFeature;
	/**
	 * A listener added twice is notified once, and the notification order is unspecified.
	 */
	private Set<AccountsControllerListener> mListeners;
	/**
	 * Holds accounts that are Connecting or LoggingOut. When it is empty, listeners get
	 * noAccountsConnecting.
	 */
	private Set<Account> mConnectingAccounts;

	private IAccountsListener mAccountsListener = new IAccountsListener() {

		@Override
		public void accountAdded(Account account) {
			fireAccountListModifiedListeners(mAccountManagementFeature
					.getAccountList());
		}

		@Override
		public void accountRemoved(Account account) {
			fireAccountListModifiedListeners(mAccountManagementFeature
					.getAccountList());
		}
	};

	private IConnectionStateListener mConnectionStateListener = new IConnectionStateListener() {

		@Override
		public void connectionStateChanged(ConnectionState newState) {
			refreshBasedOnConnectionState(newState);
		}
	};

	private IIndividualAccountListener mIndividualAccountListener = new IIndividualAccountListener() {

		@Override
		public void accountStateModified(Account account, AccountState newState) {
			// Membership is decided from account.getState(), not from newState. LoggingOut counts
			// as connecting.
			if (Arrays.asList(AccountState.Connecting, AccountState.LoggingOut)
					.contains(account.getState())) {
				mConnectingAccounts.add(account);

			} else {
				mConnectingAccounts.remove(account);
			}

			// Connecting or not-connecting is fired on every state change, even when the set did
			// not change.
			fireConnectingStateListeners();

			fireAccountListModifiedListeners(mAccountManagementFeature
					.getAccountList());
		}
	};

	/**
	 * Constructor
	 */
	public AccountsController() {
		FeatureFactory factory = new FeatureFactory();
		mAccountManagementFeature = factory.getAccountManagementFeature();
		mListeners = new HashSet<AccountsControllerListener>();
		mExecutorUtils = new ExecutorUtils();
		mConnectingAccounts = new HashSet<Account>();
	}

	/**
	 * Start listening for updates
	 */
	public void start() {

		/**
		 * We listen to the account list and individual account listeners
		 * as well as the global connection state listener.
		 */
		mAccountManagementFeature.addAccountsListener(mAccountsListener);
		mAccountManagementFeature
				.addIndividualAccountsListener(mIndividualAccountListener);
		NetworkManager.getInstance()
				.addConnectionStateListener(mConnectionStateListener);

		// Listeners only report later changes, so the current accounts, connectivity and
		// connecting state are pushed once here.
		checkForCurrentAccounts();
		checkForCurrentConnectivity();
		checkForCurrentAccountStates();
	}

	/**
	 * Stops listening for account updates.
	 */
	public void stop() {
		mAccountManagementFeature.removeAccountsListener(mAccountsListener);
		mAccountManagementFeature
				.removeIndividualAccountsListener(mIndividualAccountListener);
		NetworkManager.getInstance()
				.removeConnectionStateListener(mConnectionStateListener);
	}

	/**
	 * Return a list of accounts
	 *
	 * @return the accounts
	 */
	public List<Account> getAccountList() {
		return mAccountManagementFeature.getAccountList();
	}

	/**
	 * Returns string resource ids. The list is empty while the network is disconnected or
	 * reconnecting, or while the account is logging out. An online fb account gets no set-status
	 * option. With BadCredentials, only fb accounts get remove, and other services get nothing.
	 */
	public List<Integer> getListOfValidActions(Account selectedAccount) {
		List<Integer> options = new ArrayList<Integer>();
		AccountState state = selectedAccount.getState();
		if (accountOptionsAvailable(state)) {
			if (state.equals(AccountState.Online)) {
				options.add(R.string.logout);

				if (selectedAccount.getCredentials().getChatServiceType() != ChatServiceType.fb) {
					options.add(R.string.setStatusOption);
				}
				options.add(R.string.removeAccount);

			} else if (state.equals(AccountState.Offline)) {
				options.add(R.string.login);
				options.add(R.string.removeAccount);
			} else if (state.equals(AccountState.BadCredentials)) {
				if (selectedAccount.getCredentials().getChatServiceType()
						.equals(ChatServiceType.fb)) {
					options.add(R.string.removeAccount);
				}
			}
		}

		return options;
	}

	/**
	 * Runs on the controller executor, not on the caller's thread.
	 */
	public void login(final Account account) {
		Runnable loginRunnable = new Runnable() {
			@Override
			public void run() {
				mAccountManagementFeature.login(account
						.getCredentials());
			}
		};
		scheduleNow(loginRunnable);
	}

	/**
	 * Returns the presence options for a given account. We make sure that the
	 * account is online, otherwise an empty list is returned
	 */
	public List<AccountPresenceType> getPresenceChangeOptions(
			Account account) {
		// Null means the account is not online. Callers always get a list, never null.
		List<AccountPresenceType> options = null;
		if (account.getState().equals(AccountState.Online)) {
			ChatServiceType chatServiceType = account.getCredentials()
					.getChatServiceType();
			options = getAllPresenceOptionsForServiceType(chatServiceType);
		}

		if (null == options) {
			return new ArrayList<AccountPresenceType>();
		} else {
			return options;
		}
	}

	/**
	 * Sets the presence type of the given account on the controller executor.
	 *
	 * @param presence
	 *            the presence type
	 */
	public void setPresence(final Account account,
			final AccountPresenceType presence) {
		Runnable setPresenceRunnable = new Runnable() {
			@Override
			public void run() {
				mAccountManagementFeature.setPresence(account,
						presence);
			}
		};

		scheduleNow(setPresenceRunnable);
	}

	public void logout(final Account account) {
		Runnable logoutRunnable = new Runnable() {
			@Override
			public void run() {
				mAccountManagementFeature.logout(account
						.getCredentials().getId());
			}
		};
		scheduleNow(logoutRunnable);
	}

	public void addAccountsControllerListener(
			AccountsControllerListener accountsControllerListener) {
		mListeners.add(accountsControllerListener);
	}

	public void removeAccountsControllerListener(
			AccountsControllerListener accountsControllerListener) {
		mListeners.remove(accountsControllerListener);
	}

	public void removeAccount(final String accountId) {
		Runnable removeAccountRunnable = new Runnable() {
			@Override
			public void run() {
				mAccountManagementFeature.removeAccount(accountId);
			}
		};

		scheduleNow(removeAccountRunnable);
	}

	public ConnectionState getConnectionState() {
		return NetworkManager.getInstance().getConnectionState();
	}

	public void setStatusMessage(final Account account,
			final String statusMessage) {
		Runnable statusMessageRunnable = new Runnable() {
			@Override
			public void run() {
				mAccountManagementFeature.setStatusMessage(account,
						statusMessage);
			}
		};

		scheduleNow(statusMessageRunnable);
	}

	/**
	 * Retry log in functionality for the given account
	 */
	public void retryLogin(Account account) {
		// Unlike the other operations, this one runs on the caller's thread, not through
		// scheduleNow.
		mAccountManagementFeature.retryLogin(account);
	}

	// -----------------------------------------------------------------------
	// --------------------------------Helpers--------------------------------
	// -----------------------------------------------------------------------
	/**
	 * Notifies listeners that network connectivity is available
	 */
	private void fireConnectivityAvailableListeners() {
		for (AccountsControllerListener listener : mListeners) {
			listener.networkConnectivityAvailable();
		}
	}

	private void fireConnectivityNotAvailableListeners() {
		for (AccountsControllerListener listener : mListeners) {
			listener.networkConnectivityNotAvailable();
		}
	}

	private void checkForCurrentConnectivity() {
		ConnectionState connectionState = NetworkManager.getInstance()
				.getConnectionState();
		refreshBasedOnConnectionState(connectionState);
	}

	@SuppressWarnings("unused")
	private void listenForConnectivityChanges() {
	}

	/**
	 * Based on the connection state, we will indicate to the user that the
	 * network is disconnected, that accounts are reconnecting, or that
	 * connectivity is available.
	 *
	 * @param newState
	 *            the new connection state
	 */
	private void refreshBasedOnConnectionState(ConnectionState newState) {
		// Reconnecting is shown only if some account is neither Offline nor BadCredentials. States
		// other than these three fire nothing.
		if (newState.equals(ConnectionState.NetworkDisconnected)) {
			fireConnectivityNotAvailableListeners();
		} else if (newState.equals(ConnectionState.Reconnecting)) {
			if (anyAccountConnected()) {
				fireAccountsReconnectingListeners();
			}
		} else if (newState.equals(ConnectionState.Connected)) {
			fireConnectivityAvailableListeners();
		}
	}

	/**
	 * True for any state except Offline and BadCredentials, so Connecting and LoggingOut count
	 * too. An empty list gives false.
	 */
	private boolean anyAccountConnected() {
		List<Account> accountList = mAccountManagementFeature.getAccountList();
		for (Account account : accountList) {
			if (!Arrays
					.asList(AccountState.Offline, AccountState.BadCredentials)
					.contains(account.getState())) {
				return true;
			}
		}
		return false;
	}

	private void fireAccountsReconnectingListeners() {
		for (AccountsControllerListener listener : mListeners) {
			listener.connectionReconnecting();
		}
	}

	private void fireAccountListModifiedListeners(List<Account> accounts) {
		for (AccountsControllerListener listener : mListeners) {
			listener.chatAccountListModified(accounts);
		}
	}

	/**
	 * Fires whether an account is connecting or not
	 */
	private void fireConnectingStateListeners() {
		// Fires one of the two events and returns nothing.
		if (mConnectingAccounts.size() == 0) {
			fireNoAccountsConnectingListeners();
		} else {
			fireAccountsConnectingListeners();
		}
	}

	private void fireAccountsConnectingListeners() {
		for (AccountsControllerListener listener : mListeners) {
			listener.accountConnecting();
		}
	}

	private void fireNoAccountsConnectingListeners() {
		for (AccountsControllerListener listener : mListeners) {
			listener.noAccountsConnecting();
		}
	}

	private void checkForCurrentAccountStates() {
		List<Account> accounts = mAccountManagementFeature.getAccountList();
		// The set is rebuilt from scratch, so entries from an earlier run do not linger.
		mConnectingAccounts.clear();
		for (Account account : accounts) {
			AccountState state = account.getState();
			if (Arrays.asList(AccountState.Connecting, AccountState.LoggingOut)
					.contains(state)) {
				mConnectingAccounts.add(account);
			}
		}

		fireConnectingStateListeners();
	}

	private void checkForCurrentAccounts() {
		fireAccountListModifiedListeners(getAccountList());
	}

	@SuppressWarnings({ "serial" })
	private List<AccountPresenceType> getAllPresenceOptionsForServiceType(
			ChatServiceType chatServiceType) {

		// Anonymous ArrayList subclass seeded with AVAILABLE and BUSY, which is why the serial
		// warning is suppressed.
		final List<AccountPresenceType> allOptions = new ArrayList<AccountPresenceType>() {
			{
				add(AccountPresenceType.AVAILABLE);
				add(AccountPresenceType.BUSY);
			}
		};

		// For example, gt gives AVAILABLE, BUSY and INVISIBLE when Google presence sync is on, and
		// otherwise AVAILABLE and BUSY.
		if (chatServiceType.equals(ChatServiceType.gt)
				&& FeatureConfig.getInstance().isGooglePresenceSyncEnabled()) {
			allOptions.add(AccountPresenceType.INVISIBLE);
		}

		// fb loses both seeded entries and ends with an empty list. This matches the set-status
		// option being withheld for fb.
		if (chatServiceType.equals(ChatServiceType.fb)) {
			allOptions.remove(AccountPresenceType.BUSY);
			allOptions.remove(AccountPresenceType.AVAILABLE);
		}

		return allOptions;
	}

	/**
	 * Simple bit of logic to see whether account options should be available or
	 * not, i.e. whether we can perform operations on this account.
	 */
	private boolean accountOptionsAvailable(AccountState state) {
		ConnectionState connectionState = NetworkManager.getInstance()
				.getConnectionState();

		/**
		 * We make sure that the network is neither disconnected nor
		 * reconnecting, and that the account is not logging out
		 */
		return (!Arrays.asList(ConnectionState.NetworkDisconnected,
				ConnectionState.Reconnecting).contains(connectionState))
				&& (!Arrays.asList(AccountState.LoggingOut).contains(state));
	}

	/**
	 * This is a utility method to ensure the runnable gets executed on the
	 * controller execution context
	 *
	 * @param runnable
	 */
	private void scheduleNow(Runnable runnable) {
		// Zero delay queues the task on the controller executor. It does not run inline.
		mExecutorUtils.scheduleOnControllerExecutor(runnable, 0L,
				TimeUnit.SECONDS);
	}
}

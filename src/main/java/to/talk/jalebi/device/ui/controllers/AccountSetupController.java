/*
 * Adds a new chat account without blocking the caller. addAccount queues one task on the
 * controller executor that checks connectivity, reports the addition to Graphite, rejects
 * credentials already in the account list, and otherwise passes the credentials to the
 * account-management feature. Each outcome goes back through IAccountSetupListener, and connection
 * failures arrive as string resource ids.
 */
package to.talk.jalebi.device.ui.controllers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.app.features.IAccountManagement;
import to.talk.jalebi.app.instrumentation.IGraphiteService;
import to.talk.jalebi.device.ui.listeners.IAccountSetupListener;
import to.talk.jalebi.protocol.LoginFailureReason;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.service.IAccountLoginCallback;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.ExecutorUtils;

/**
 * Controller for managing the account setup screen.
 */
public class AccountSetupController {

	private IAccountManagement mAccountManagement;
	private IGraphiteService mGraphiteService;

	/**
	 * Constructor
	 */
	public AccountSetupController() {

		FeatureFactory factory = new FeatureFactory();
		mAccountManagement = factory.getAccountManagementFeature();

		ServiceFactory serviceFactory = new ServiceFactory();
		mGraphiteService = serviceFactory.getGraphiteService();
	}

	public void addAccount(final AccountCredentials credential,
			final IAccountSetupListener listener) {

		// All checks and the add itself run inside this task, so every listener callback happens
		// on the controller executor thread, not on the caller's thread.
		Runnable task = new Runnable() {

			@Override
			public void run() {

				// This check comes first, so an offline device gets network_error before anything
				// is reported or the account list is read.
				if (!isConnectivityAvailable()) {
					listener.accountLoginConnectionFailed(R.string.network_error);
					return;
				}

				/**
				 * Report the account addition to the Graphite service.
				 */
				mGraphiteService.reportFirstAccountAdded(credential
						.getChatServiceType());

				// The duplicate check follows the Graphite report, so credentials that are already
				// present still reach reportFirstAccountAdded before accountAlreadyExists is
				// called.
				if (isAlreadyAccountAdded(credential)) {
					listener.accountAlreadyExists();
					return;
				}

				// inProcess is signalled only after both early exits have been passed, just before
				// the login is started.
				listener.inProcess();
				IAccountLoginCallback addAccountCallback = new IAccountLoginCallback() {

					@Override
					public void accountLoginSuccess() {
						listener.accountAddedSuccessfully();
					}

					@Override
					public void accountLoginFailure() {
						listener.accountLoginFailed();
					}

					@Override
					public void loginConnectionFailure(
							LoginFailureReason failureReason) {

						int resId;
						// Each known failure reason maps to its own message, and any other reason
						// falls to R.string.unknown; for example, TOO_MANY_SESSIONS shows
						// bind_failure.
						switch (failureReason) {
						case UNABLE_TO_CONNECT:
							resId = R.string.unable_to_connect;
							break;
						case INVALID_CREDS:
							resId = R.string.invalid_credentials;
							break;
						case SERVICE_UNAVAILABLE:
							resId = R.string.service_unavailable;
							break;
						case TOO_MANY_SESSIONS:
							resId = R.string.bind_failure;
							break;
						default:
							resId = R.string.unknown;
							break;
						}
						listener.accountLoginConnectionFailed(resId);
					}
				};

				mAccountManagement.addAccount(credential, addAccountCallback);
			}
		};

		// A delay of 0 seconds queues the task to run as soon as the executor is free, and
		// addAccount returns at once.
		new ExecutorUtils().scheduleOnControllerExecutor(task, 0L,
				TimeUnit.SECONDS);
	}


	private boolean isConnectivityAvailable() {
		// Only NetworkDisconnected counts as offline; Reconnecting and Connected both let the add
		// go ahead.
		return !NetworkManager.getInstance().getConnectionState()
				.equals(ConnectionState.NetworkDisconnected);
	}

	private boolean isAlreadyAccountAdded(final AccountCredentials credential) {

		List<Account> accountList = mAccountManagement.getAccountList();
		for (Account account : accountList) {
			AccountCredentials accountCredentials = account.getCredentials();
			// A duplicate is decided by AccountCredentials.equals; with an empty account list the
			// loop never runs and the method returns false.
			if (accountCredentials.equals((credential))) {
				return true;
			}
		}

		return false;
	}
}

/*
 * Connection states of an account; Account.isConnected counts Online and LoggingOut as connected.
 */
package to.talk.jalebi.app.businessobjects;

public enum AccountState
{
	ConnectionError,
	LoggingOut,
	Connecting,
	BadCredentials,
	Offline,
	Online;
}

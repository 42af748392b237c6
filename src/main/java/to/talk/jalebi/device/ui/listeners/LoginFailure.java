/*
 * Two login failure kinds: bad credentials and network failure.
 */
package to.talk.jalebi.device.ui.listeners;

public enum LoginFailure {
	Invalid_Creds,
	Network_Failure;
}

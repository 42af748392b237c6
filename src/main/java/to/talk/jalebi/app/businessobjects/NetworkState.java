package to.talk.jalebi.app.businessobjects;

/**
 * Whether the device currently has a network connection.
 */
public enum NetworkState
{
	Connected,
	Disconnected
}

/*
 * The presence states a contact can show.
 */
package to.talk.jalebi.app.businessobjects;

public enum ContactPresenceType
{
	AVAILABLE, BUSY, AWAY, OFFLINE
}

/*
 * The four presence types a user can set for their own account.
 */
package to.talk.jalebi.app.businessobjects;

public enum AccountPresenceType
{
	AVAILABLE,
	BUSY,
	UNAVAILABLE,
	INVISIBLE;
}

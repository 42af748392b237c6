/*
 * Subscription states of a relationship: done, pending in or pending out.
 */
package to.talk.jalebi.app.businessobjects;

public enum SubscriptionStatus
{
	Done, PendingIn, PendingOut
}

/*
 * Subscription states of a roster contact: settled, or a pending subscribe or unsubscribe.
 */
package to.talk.jalebi.protocol;

public enum ContactSubscriptionStatus {
    DONE, SUBSCRIBE_PENDING, UNSUBSCRIBE_PENDING;
    
    public static ContactSubscriptionStatus convert(String ask) {
    	return null;
    	
    }
}

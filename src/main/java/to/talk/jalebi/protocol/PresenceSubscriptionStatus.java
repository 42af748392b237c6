/*
 * Lists the four subscription states a RosterContact can hold.
 */
package to.talk.jalebi.protocol;

public enum PresenceSubscriptionStatus {
    TO, FROM, BOTH, NONE;

    public static PresenceSubscriptionStatus convert(String sub) {
        return null;
    }
}

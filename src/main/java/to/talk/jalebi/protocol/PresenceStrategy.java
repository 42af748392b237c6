/*
 * Names two presence handling modes: simple presence and presence sync.
 */
package to.talk.jalebi.protocol;

public enum PresenceStrategy {
    SimplePresence,
    PresenceSync
}

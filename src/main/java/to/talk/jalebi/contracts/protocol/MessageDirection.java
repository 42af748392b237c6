package to.talk.jalebi.contracts.protocol;

/**
 * MessageDirection describes the direction of a message.
 * 
 *
 */
public enum MessageDirection {

    /**
     * There are three values; code that switches on direction must handle UNKNOWN as well.
     */
    INCOMING, OUTGOING, UNKNOWN;
}

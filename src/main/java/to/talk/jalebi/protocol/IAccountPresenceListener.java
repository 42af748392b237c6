package to.talk.jalebi.protocol;

/**
 * Receives presence changes for the user's own bare JID.
 */
public interface IAccountPresenceListener {

    /**
     * called when a presence changed for an account (my bare jid).
     * 
     * @param resourceName
     *            resource for which presence changed.
     * @param presence
     *            update presence.
     */
    void presenceChanged(String resourceName, ProtocolAccountPresence presence);
}

package to.talk.jalebi.contracts.device;

import to.talk.jalebi.serverProxy.client.ConnectionState;

/**
 * This interface represents a listener of a users connection state
 * 
 */
public interface IConnectionStateListener {

    /**
     * Receives the new ConnectionState each time the user's connection state changes.
     */
    void connectionStateChanged(ConnectionState state);
}

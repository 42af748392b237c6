/*
 * Callbacks that states use to report outcomes; the implementing session switches its current
 * state and raises events in response.
 */
package to.talk.jalebi.serverProxy.session.state;

import to.talk.jalebi.serverProxy.connection.TCPProxyConnection;

public interface StateContext {

    public void onDisconnection();

    public void onSuccessfulConnection(TCPProxyConnection connection);

    public void onPaused();

    public void onTermination();

    public void onPacketsTimeoutExceeded();
}

/*
 * Lists the three connection states a session can be in.
 */
package to.talk.jalebi.serverProxy.client;

public enum ConnectionState { NetworkDisconnected, Reconnecting, Connected}

/*
 * Names two causes for a disconnection: remote stream termination and a connection error.
 */
package to.talk.jalebi.protocol;

public enum ReasonForDisconnection {
    REMOTE_STREAM_TERMINATION,
    CONNECTIONERROR
}

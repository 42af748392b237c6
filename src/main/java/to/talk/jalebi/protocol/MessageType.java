/*
 * Two message kinds: text and SMS.
 */
package to.talk.jalebi.protocol;

public enum MessageType {
    TEXT, SMS;
}

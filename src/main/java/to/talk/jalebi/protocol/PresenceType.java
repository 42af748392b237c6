/*
 * Only the exact string unavailable maps to UNAVAILABLE; every other string gives AVAILABLE, and
 * null throws.
 */
package to.talk.jalebi.protocol;

public enum PresenceType {
    AVAILABLE, BUSY, AWAY, UNAVAILABLE;

    public static PresenceType convert(String type) {

        return type.equals("unavailable")?UNAVAILABLE:AVAILABLE;

    }
}

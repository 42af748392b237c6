/*
 * Declares an empty contact type with no fields or methods.
 */
package to.talk.jalebi.protocol;

public class PhoneContact {
}

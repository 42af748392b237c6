/*
 * Declares a class with no fields or methods.
 */
package to.talk.jalebi.app.businessobjects;

public class Credential
{
}

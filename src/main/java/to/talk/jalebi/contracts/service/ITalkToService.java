/*
 * Empty interface with no methods, which getTalkToService returns.
 */
package to.talk.jalebi.contracts.service;

public interface ITalkToService
{
}

/*
 * Presence store keyed by relationship id. It can pick one best presence across several
 * relationships, notifies listeners and clears an account's presences by time.
 */
package to.talk.jalebi.contracts.service;

import java.util.List;

import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;

public interface IPresenceService
{
    public void setup();

    /**
     * Reduces a list of relationships to a single presence.
     */
    public Presence getBestPresence(List<Relationship> relationShipList);

    public Presence getPresence(RelationshipId relationshipId);

    public void addListener(IPresenceServiceListener listener);

    public void removeListener(IPresenceServiceListener listener);

    /**
     * Drops the account's presences older than timeOfEvent, a time in milliseconds.
     */
    public void clearPresences(String accountId, long timeOfEvent);
}

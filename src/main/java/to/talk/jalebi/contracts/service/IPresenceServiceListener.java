/*
 * Notified with the relationship id and its new presence on each presence update.
 */
package to.talk.jalebi.contracts.service;

import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.RelationshipId;

public interface IPresenceServiceListener
{
    public void presenceUpdated(RelationshipId presenceIdentity, Presence presence);
}

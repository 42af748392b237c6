/*
 * Declares the mapping between the service Presence and the protocol Presence; the inbound
 * direction also needs the relationship id.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.RelationshipId;

public interface IPresenceServiceConverter
{
	Presence convertToServicePresence(RelationshipId relationshipId, to.talk.jalebi.protocol.Presence protocolPresence);

	to.talk.jalebi.protocol.Presence convertToProtocolPresence(Presence presence);
}

/*
 * Turns a protocol presence into a service Presence for a given relationship, mapping its show
 * value onto ContactPresenceType and stamping it with the current time.
 */
package to.talk.jalebi.service;

import java.util.Date;

import to.talk.jalebi.app.businessobjects.ContactPresenceType;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.protocol.PresenceShow;

public class PresenceServiceConverter implements IPresenceServiceConverter
{
	public PresenceServiceConverter()
	{

	}
	@Override
	public Presence convertToServicePresence(RelationshipId relationshipId, to.talk.jalebi.protocol.Presence protocolPresence)
	{
		ContactPresenceType presenceType = convertFromProtocolPresenceType(protocolPresence.getShow());
		// The timestamp is the local clock in milliseconds at conversion, not a time carried by
		// the protocol presence. PresenceComparator breaks ties with it, and clearPresences
		// removes entries older than a cut-off by it.
		return new Presence(presenceType, protocolPresence.getStatus(), protocolPresence.getFullJid(), relationshipId, new Date().getTime());
	}

	@Override
	public to.talk.jalebi.protocol.Presence convertToProtocolPresence(Presence presence)
	{
		return null;
	}

	private ContactPresenceType convertFromProtocolPresenceType(PresenceShow protocolPresenceShow)
	{
		ContactPresenceType ptype;
		switch (protocolPresenceShow)
		{
		case AVAILABLE:
			ptype = ContactPresenceType.AVAILABLE;
			break;
		case BUSY:
			ptype = ContactPresenceType.BUSY;
			break;
		case AWAY:
			ptype = ContactPresenceType.AWAY;
			break;
		case OFFLINE:
			ptype = ContactPresenceType.OFFLINE;
			break;
		// Any show value without its own case falls back to OFFLINE, which PresenceHolder treats
		// as removing that resource.
		default:
			ptype = ContactPresenceType.OFFLINE;
			break;
		}
		return ptype;
	}
}

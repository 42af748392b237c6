/*
 * Keeps no version: setVersion ignores its input and getVersion returns null. A contact counts as
 * updated only when its first relationship's nickname, subscription status or folders differ.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.contracts.service.IVersionHandler;

public class SimpleVersionHandler implements IVersionHandler
{
	public SimpleVersionHandler()
	{

	}

	@Override
	public void setVersion(final String version)
	{
		//do nothing
	}

	@Override
	public String getVersion()
	{
		return null;
	}

	@Override
	public boolean isUpdatedContact(AddressBookContact contact, AddressBookContact updatedContact)
	{
		// Only the first relationship of each contact is compared, so each contact needs at least
		// one.
		Relationship oldRelationship = contact.getRelationships().get(0);
		Relationship newRelationship = updatedContact.getRelationships().get(0);

		// Do I need to update the roster locally?
		boolean redoContact = false;

		String oldName = oldRelationship.getNickname();
		String newName = newRelationship.getNickname();

		// Nickname check that handles null: null to null is unchanged, while null to a name or a
		// name to null is a change.
		if ((oldName == null) ? newName != null : !oldName.equals(newName))
		{
			redoContact = true;
		}

		// Later checks run only while no change has been found, so the first difference decides
		// the result.
		if (!redoContact && !oldRelationship.getSubscriptionStatus().equals(newRelationship.getSubscriptionStatus()))
		{
			redoContact = true;
		}

		if (!redoContact && !oldRelationship.getFolders().equals(newRelationship.getFolders()))
		{
			redoContact = true;
		}
		return redoContact;
	}

}

package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.contracts.service.IVersionHandler;

/**
 * Stores no version, so getVersion always returns null.
 */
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
		// Only the first relationship of each contact is compared. An empty relationship list
		// throws.
		Relationship rsp1 = contact.getRelationships().get(0);
		Relationship rsp2 = updatedContact.getRelationships().get(0);

		// Do I need to update the roster locally?
		boolean redoContact = false;

		String newName = rsp1.getNickname();
		String oldName = rsp2.getNickname();

		// The nickname comparison is null-safe. Subscription status and folders must be non-null,
		// and later checks are skipped once a difference is found.
		if ((newName == null) ? oldName != null : !newName.equals(oldName))
		{
			redoContact = true;
		}

		if (!redoContact && !rsp1.getSubscriptionStatus().equals(rsp2.getSubscriptionStatus()))
		{
			redoContact = true;
		}

		if (!redoContact && !rsp1.getFolders().equals(rsp2.getFolders()))
		{
			redoContact = true;
		}
		return redoContact;
	}

}

package to.talk.jalebi.contracts.store;

import android.graphics.Bitmap;

import to.talk.jalebi.app.businessobjects.ContactInfo;

/**
 * Contact details: isInfoAvailable looks them up by account and contact, the others by id.
 */
public interface IContactInfoStore {

	boolean isInfoAvailable(String account, String contact);

	void saveContactInfo(ContactInfo info);

	void deleteContactInfo(String contactId);

	Bitmap getAvatar(String contactId);
}

package to.talk.jalebi.contracts.store;

import android.graphics.Bitmap;

import to.talk.jalebi.app.businessobjects.ContactInfo;

/**
 * Contact details looked up by contact id; infoType selects which kind of info is checked.
 */
public interface IContactInfoStore {

	boolean isInfoAvailable(String contactId, String infoType);

	void saveContactInfo(ContactInfo info);

	void deleteContactInfo(String contactId);

	Bitmap getAvatar(String contactId);
}

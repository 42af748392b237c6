/*
 * Value holder for one phone-book entry as Device builds it: a device-scoped contact id, the
 * display name and every phone number found for that contact.
 */
package to.talk.jalebi.device;

import java.util.List;

public class PhoneBookContact {

	private String contactId;
	private String contactName;
	private List<String> contactNumbers;

	public PhoneBookContact(String contactId, String contactName,
			List<String> contactNumbers) {
		this.contactId = contactId;
		this.contactName = contactName;
		// The list is stored as given, so getContactNumbers returns that same list object.
		this.contactNumbers = contactNumbers;
	}

	public String getContactId() {
		return contactId;
	}

	public String getContactName() {
		return contactName;
	}

	public List<String> getContactNumbers() {
		return contactNumbers;
	}

}

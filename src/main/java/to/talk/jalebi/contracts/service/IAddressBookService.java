/*
 * Contract for the contact store. It covers importing phone-book contacts, linking and unlinking
 * contacts, favourites, avatars as Bitmaps, lookup by id or by relationship, and registering
 * listeners for change events.
 */
package to.talk.jalebi.contracts.service;

import android.graphics.Bitmap;

import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.device.PhoneBookContact;

public interface IAddressBookService
{
    public void setup();

    public List<String> getFavouriteContactIds();

    public void importContacts(List<PhoneBookContact> phoneBookContactList);

    public void linkContacts(String primaryContactId, List<String> secondaryContactIds);

    public void unlinkContacts(String contactId, Relationship relationship);

    public void removeContact(AddressBookContact contact);

    public AddressBookContact getContact(String contactId);

    public AddressBookContact getContact(Relationship relationship);

    public Bitmap getAvatar(String contactId);

    /**
     * Listeners are IAddressBookListener subclasses, which override only the events they care
     * about.
     */
    public void addAddressBookListener(IAddressBookListener listener);

    public void removeAddressBookListener(IAddressBookListener listener);

    public void addToFavourites(String contactId);

    public void removeFromFavourites(String contactId);

    public List<AddressBookContact> getAllContacts();
}

/*
 * Applies incoming vCards to the address book. vCardReceived turns each card into a ContactInfo
 * holding the relationship id, a trimmed display name, the number and a decoded avatar bitmap, and
 * passes it to AddressBook.updateContactInfo. When a contact comes back, it tells every registered
 * IAddressBookListener and then drops the matching entry from the list of pending vCard requests.
 * Both lists come from the constructor's caller and are guarded by locking on the list object
 * itself, so other code touching them must lock the same objects. Hash notifications are ignored.
 */
package to.talk.jalebi.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.util.Iterator;
import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.ContactInfo;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.protocol.listenersForService.IVCardListener;
import to.talk.jalebi.contracts.service.IAddressBookListener;
import to.talk.jalebi.protocol.VCard;
import to.talk.jalebi.utils.EncodingUtils;
import to.talk.jalebi.utils.Utils;

public class VCardListener implements IVCardListener {

    private AddressBook mAddressBook;
    private final List<IAddressBookListener> mListeners;
    /**
     * Pending requests as pairs whose first element is compared with RelationshipId.toString();
     * the Long is not read in this class.
     */
    private final List<Pair<String, Long>> mWaitingForVCardResponse;

    public VCardListener(AddressBook addressBook, List<IAddressBookListener> listeners,
                         List<Pair<String, Long>> waitingForVCardResponse) {
        mAddressBook = addressBook;
        mListeners = listeners;
        mWaitingForVCardResponse = waitingForVCardResponse;
    }

    @Override
    public void vCardHashReceived(String account, String jid, String hash) {
        // ignore for now.
    }

    @Override
    public void vCardReceived(String account, VCard vcard) {
        ContactInfo info = convertToInfo(account, vcard);
        // do not store info on own jid
        if (!info.getId().getMe().equals(info.getId().getYou())) {
            AddressBookContact addressBookContact = mAddressBook.updateContactInfo(info);
            // A null result from updateContactInfo means no listener is notified, but the pending
            // entry is still removed below.
            if (addressBookContact != null) {
                synchronized (mListeners) {
                    for (IAddressBookListener listener : mListeners) {
                        listener.contactInfoUpdated(addressBookContact);
                    }
                }
            }
            removeFromWaitingList(info.getId());
        }
    }

    private void removeFromWaitingList(RelationshipId relationshipId) {
        synchronized (mWaitingForVCardResponse) {
            Iterator<Pair<String, Long>> entryIterator = mWaitingForVCardResponse.iterator();

            while (entryIterator.hasNext()) {
                Pair<String, Long> entry = entryIterator.next();

                // Only the first matching entry is removed; any duplicates for the same id stay in
                // the list.
                if (entry.first.equals(relationshipId.toString())) {
                    entryIterator.remove();
                    break;
                }
            }
        }
    }

    private ContactInfo convertToInfo(String account, VCard vcard) {
        String chatServiceTypeString = Utils.extractServiceType(account);
        // valueOf throws IllegalArgumentException when the extracted string is not the exact name
        // of a ChatServiceType constant.
        ChatServiceType chatServiceType = ChatServiceType.valueOf(chatServiceTypeString);
        String jid = Utils.removeTilde(account);

        RelationshipId id = RelationshipId.getInstance(jid, vcard.getJid(), chatServiceType);

        //Fall back to first/family name when the full name is missing.
        String name = vcard.getFullName();

        // Example: full name null, first "Ann", family "Lee" gives "Ann Lee"; a null first name
        // leaves name null even when a family name exists.
        if (name == null && vcard.getFirstName() != null) {
            name = vcard.getFirstName();
            if (vcard.getFamilyName() != null) {
                name += " " + vcard.getFamilyName();
            }
        }

        if (name != null) {
            name = name.trim();
        }

        return new ContactInfo(id, name, vcard.getNumber(), convertToBitmap(vcard.getAvatar()));
    }

    private Bitmap convertToBitmap(String avatar) {
        Bitmap bitmap = null;

        // No avatar yields a null bitmap; decodeByteArray also returns null for bytes it cannot
        // decode.
        if (avatar != null) {
            byte[] base64Decoded = EncodingUtils.decode(avatar);
            bitmap = BitmapFactory.decodeByteArray(base64Decoded, 0, base64Decoded.length);
        }

        return bitmap;
    }
}

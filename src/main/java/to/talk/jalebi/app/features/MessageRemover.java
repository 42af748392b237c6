/*
 * Deletes a contact's stored messages as soon as the address book service reports that contact
 * removed. The constructor registers the listener, so creating the object is all the setup needed;
 * nothing shown removes it.
 */
package to.talk.jalebi.app.features;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.contracts.service.IAddressBookListener;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IMessageService;
import to.talk.jalebi.utils.Utils;

public class MessageRemover {
    private static final String LOGTAG = "Talkto_" + MessageRemover.class.getSimpleName();
    private IMessageService mMessageService;
    private IAddressBookService mAddressBookService;
    private IAddressBookListener mAddressBookListener = new IAddressBookListener() {
        @Override
        public void contactRemoved(AddressBookContact contact) {
            Utils.logD(LOGTAG, "contact removed" + contact.getId());
            // Runs on whatever thread the address book service fires contactRemoved from, since no
            // hand-off is made here.
            mMessageService.removeMessagesForContact(contact);
        }
    };

    public MessageRemover(IMessageService messageService, IAddressBookService addressBookService) {
        this.mMessageService = messageService;
        this.mAddressBookService = addressBookService;
        mAddressBookService.addAddressBookListener(mAddressBookListener);
    }
}

/*
 * Deletes the address book contacts that belong to an account once that account is removed. setup
 * registers an accounts listener whose removal callback passes the account's credential id to
 * deleteContactsForAccount. That method takes the user part and service type from the id. It
 * deletes every contact whose first relationship matches both and drops it from favourites.
 */
package to.talk.jalebi.app.features;

import java.util.List;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IAccountsListener;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.utils.Utils;

/*
 * Removes the contacts of an account once the user removes that account.
 */
public class ContactRemover {

    IAddressBookService mAddressBookService;
    IAccountService mAccountService;

    public ContactRemover(IAddressBookService addressBookService, IAccountService accountService) {
        this.mAddressBookService = addressBookService;
        this.mAccountService = accountService;
    }

    public void setup() {

        // Each call to setup registers one more listener, and each registered listener runs
        // deleteContactsForAccount on every account removal.
        this.mAccountService.addAccountsListener(new IAccountsListener() {
            @Override
            public void accountAdded(Account account) {
                //nothing to do;
            }

            @Override
            public void accountRemoved(Account account) {
                String accountId = account.getCredentials().getId();
                deleteContactsForAccount(accountId);
            }
        });
    }

    public void deleteContactsForAccount(String accountId) {
        /*
         *  Get me and serviceType of the account,
         *  compare them with the first relationship of each contact
         *  and remove the matching contacts and favourites
         */

        String me = Utils.removeTilde(accountId);
        ChatServiceType chatServiceType = Utils.getServiceType(accountId);
        // Read once before the loop, not once per contact.
        List<String> favouriteContactIds = mAddressBookService.getFavouriteContactIds();

        for (AddressBookContact contact : mAddressBookService.getAllContacts()) {

            RelationshipId id = contact.getRelationships().get(0).getId();
            // Only the first relationship is compared, so a contact whose first relationship
            // belongs to another account is kept even if later ones match.
            if (id.getMe().equals(me) && id.getChatServiceType().equals(chatServiceType)) {

                //remove contact
                mAddressBookService.removeContact(contact);

                //remove from favourites
                if (favouriteContactIds.contains(id.toString())) {
                    mAddressBookService.removeFromFavourites(id.toString());
                }
            }
        }
    }

}

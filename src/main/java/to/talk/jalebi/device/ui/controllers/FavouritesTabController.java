/*
 * Keeps the favourites and recent-contacts views current. Once registerForUIEvent has run, the
 * controller listens for presence, address-book and recent-contact changes. Each change schedules
 * executor tasks that rebuild the affected list and raise it through the registered UIEvent as
 * FAVOURITES_UPDATED or RECENT_UPDATED. Registration, unregistration, favourite edits and each
 * refresh all run as separate tasks on the controller executor, so they take effect when the
 * executor runs them, not when they are called.
 */
package to.talk.jalebi.device.ui.controllers;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.features.ContactComparatorBasedOnOrderInFavouriteList;
import to.talk.jalebi.app.features.ContactListMaker;
import to.talk.jalebi.app.features.FavouriteContactSelectionCriteria;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.app.features.RecentContactFeature;
import to.talk.jalebi.contracts.service.IAddressBookListener;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IPresenceService;
import to.talk.jalebi.contracts.service.IPresenceServiceListener;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.ExecutorUtils;

public class FavouritesTabController implements IPresenceServiceListener, RecentContactFeature.Listener{

    public enum EventType{
        FAVOURITES_UPDATED, RECENT_UPDATED
    }

    private ExecutorUtils mExecutorUtils;
    /**
     * Set only inside the registration task and read by the refresh tasks; it stays null until
     * that task has run.
     */
    private UIEvent<EventType, List<Contact>> mUIEvent;

    private ContactListMaker mContactListMaker;
    private IPresenceService mPresenceService;
    private IAddressBookService mAddressBookService;
    private RecentContactFeature mRecentContactFeature;

    public FavouritesTabController() {
        mExecutorUtils = new ExecutorUtils();

        FeatureFactory featureFactory = new FeatureFactory();
        mContactListMaker = featureFactory.getContactListMaker();
        mRecentContactFeature = featureFactory.getRecentContactFeature();

        ServiceFactory serviceFactory = new ServiceFactory();
        mPresenceService = serviceFactory.getPresenceService();
        mAddressBookService = serviceFactory.getAddressBookService();
    }

    public void registerForUIEvent(final UIEvent<EventType, List<Contact>> uiEvent) {
        // Captures the outer instance for use inside the anonymous Runnable, where this would
        // refer to the Runnable itself.
        final FavouritesTabController controller = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mUIEvent = uiEvent;

                mPresenceService.addListener(controller);
                mAddressBookService.addAddressBookListener(mAddressBookListener);
                mRecentContactFeature.addListener(controller);

                // Called from inside an executor task, so it only queues two more tasks, which run
                // after this one.
                refreshBothLists();
            }
        };

        scheduleNow(runnable);
    }

    /**
     * mUIEvent is left set; only the service and feature subscriptions are dropped.
     */
    public void unregisterFromUIEvent() {
        final FavouritesTabController controller = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mPresenceService.removeListener(controller);
                mAddressBookService.removeAddressBookListener(mAddressBookListener);
                mRecentContactFeature.removeListener(controller);
            }
        };
        scheduleNow(runnable);
    }

    /**
     * One call queues two tasks and so leads to two events, one for each list.
     */
    public void refreshBothLists() {
        refreshFavouriteList();
        refreshRecentList();
    }

    public void addToFavourites(final String contactId) {
        // Runs on the executor, so this method returns before the address book has changed.
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                mAddressBookService.addToFavourites(contactId);
            }
        });
    }

    public void removeFromFavourites(final String contactId) {
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                mAddressBookService.removeFromFavourites(contactId);
            }
        });
    }

    /**
     * Requires registerForUIEvent to have run first, since the task calls raiseEvent on
     * mUIEvent.
     */
    private void refreshFavouriteList() {
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                List<String> contactIds = mAddressBookService.getFavouriteContactIds();
                ContactComparatorBasedOnOrderInFavouriteList comparator = new ContactComparatorBasedOnOrderInFavouriteList(contactIds);

                // The comparator is rebuilt on each refresh from the favourite ids read just
                // before, so the ordering follows the current favourites.
                List<Contact> contacts = mContactListMaker.getContacts(new FavouriteContactSelectionCriteria(), comparator);

                mUIEvent.raiseEvent(EventType.FAVOURITES_UPDATED, contacts);
            }
        });
    }

    private void refreshRecentList() {
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                List<Contact> contacts = mRecentContactFeature.getContacts();

                mUIEvent.raiseEvent(EventType.RECENT_UPDATED, contacts);
            }
        });
    }

    @Override
    public void presenceUpdated(RelationshipId relationshipId, Presence presenceUpdate) {
        refreshBothLists();
    }

    /**
     * Every address-book event, including favourite-list changes, rebuilds both lists without
     * looking at the event details.
     */
    private IAddressBookListener mAddressBookListener = new IAddressBookListener() {
        @Override
        public void contactAdded(AddressBookContact contact) {
            refreshBothLists();
        }

        @Override
        public void contactRemoved(AddressBookContact contact) {
            refreshBothLists();
        }

        @Override
        public void contactUpdated(AddressBookContact oldContact, AddressBookContact newContact) {
            refreshBothLists();
        }

        @Override
        public void favouriteListUpdated(List<String> favouriteIds) {
            refreshBothLists();
        }

        @Override
        public void contactInfoUpdated(AddressBookContact contact) {
            refreshBothLists();
        }
    };

    @Override
    public void recentListUpdated() {
        refreshRecentList();
    }

    /**
     * synchronized covers only the submission, not the task itself, and the zero-millisecond delay
     * queues the task to run as soon as the executor is free.
     */
    private synchronized ScheduledFuture<?> scheduleNow(Runnable runnable) {
        return mExecutorUtils.scheduleOnControllerExecutor(runnable, 0, TimeUnit.MILLISECONDS);
    }

}

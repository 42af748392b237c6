/*
 * Keeps the online tab's view state and its contact list in step with accounts, presence and the
 * address book. Account changes recompute the view state. Presence and address-book changes are
 * sent through an EventLimiter into a rebuild of the contact list. Registration, unregistration,
 * favourite edits and state refreshes are scheduled on the controller executor, and results reach
 * the view through the two UIEvents given to registerView. A list is published only while the
 * state is NORMAL; switching to any other state publishes an empty list.
 */
package to.talk.jalebi.device.ui.controllers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.features.AllContactSelectionCriteria;
import to.talk.jalebi.app.features.ContactComparatorBasedOnPresence;
import to.talk.jalebi.app.features.ContactListMaker;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.app.features.IContactSelectionCriteria;
import to.talk.jalebi.app.features.OnlineContactSelectionCriteria;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IAddressBookListener;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IIndividualAccountListener;
import to.talk.jalebi.contracts.service.IPresenceService;
import to.talk.jalebi.contracts.service.IPresenceServiceListener;
import to.talk.jalebi.contracts.service.IServiceFactory;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.EventLimiter;
import to.talk.jalebi.utils.ExecutorUtils;

public class OnlineTabController implements IIndividualAccountListener, IPresenceServiceListener {
    private UIEvent<EventType, ViewState> mStateChangeEvent;
    private UIEvent<EventType, List<Contact>> mDataSetChangeEvent;
    /**
     * Null means that no view is registered or that no state has been computed yet. Resetting it
     * on unregister makes the next registration raise STATE_CHANGED, because no state equals null.
     */
    private ViewState mCurrentState = null;

    private IContactSelectionCriteria mOnlineContactCriteria = new OnlineContactSelectionCriteria();
    private IContactSelectionCriteria mAllContactCriteria = new AllContactSelectionCriteria();
    private Comparator<Contact> mContactComparator = new ContactComparatorBasedOnPresence();

    private ExecutorUtils mExecutorUtils = new ExecutorUtils();
    /**
     * One shared instance is handed to the limiter on every change, so bursts of changes collapse
     * into list rebuilds at the limiter's pace.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override public void run() {
            raiseEventDataSetChanged();
        }
    };
    /**
     * Every kind of address-book change leads to the same limited rebuild of the list.
     */
    private IAddressBookListener mAddressBookListener = new IAddressBookListener() {
        @Override public void contactAdded(AddressBookContact contact) {
            changeDataSet();
        }

        @Override public void contactRemoved(AddressBookContact contact) {
            changeDataSet();
        }

        @Override
        public void contactUpdated(AddressBookContact oldContact, AddressBookContact newContact) {
            changeDataSet();
        }

        @Override public void favouriteListUpdated(List<String> contactIds) {
            changeDataSet();
        }

        @Override public void contactInfoUpdated(AddressBookContact contact) {
            changeDataSet();
        }
    };

    private IPresenceService mPresenceService;
    private IAccountService mAccountService;
    private IAddressBookService mAddressBookService;
    private ContactListMaker mContactMaker;
    private EventLimiter mEventLimiter;


    public OnlineTabController() {
        IServiceFactory serviceFactory = new ServiceFactory();
        mPresenceService = serviceFactory.getPresenceService();
        mAccountService = serviceFactory.getAccountService();
        mAddressBookService = serviceFactory.getAddressBookService();
        mContactMaker = new FeatureFactory().getContactListMaker();
        mEventLimiter = new EventLimiter(200);
    }

    /**
     * The service call runs on the controller executor, so the caller never waits for it.
     */
    public void addToFavourites(final String contactId) {
        scheduleOnExecutor(new Runnable() {
            @Override public void run() {
                mAddressBookService.addToFavourites(contactId);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    public void removeFromFavourites(final String contactId) {
        scheduleOnExecutor(new Runnable() {
            @Override public void run() {
                mAddressBookService.removeFromFavourites(contactId);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * The events are stored on the caller's thread. Subscribing and the first refresh run in a
     * single executor task. refreshViewState schedules one more task, so the first state is
     * computed after this task finishes.
     */
    public void registerView(UIEvent<EventType, ViewState> stateChangeEvent,
                             UIEvent<EventType, List<Contact>> dataSetChangeEvent) {
        mStateChangeEvent = stateChangeEvent;
        mDataSetChangeEvent = dataSetChangeEvent;
        final OnlineTabController controller = this;
        Runnable runnable = new Runnable() {
            @Override public void run() {
                mAddressBookService.addAddressBookListener(mAddressBookListener);
                mAccountService.addIndividualAccountsListener(controller);
                mPresenceService.addListener(controller);
                refreshViewState();
                changeDataSet();
            }
        };
        scheduleOnExecutor(runnable, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Clearing the state stops raiseEventDataSetChanged from publishing the lists of updates still
     * pending in the limiter after the view has gone.
     */
    public void unregisterView() {
        final OnlineTabController controller = this;
        Runnable runnable = new Runnable() {
            @Override public void run() {
                mAddressBookService.removeAddressBookListener(mAddressBookListener);
                mAccountService.removeIndividualAccountsListener(controller);
                mPresenceService.removeListener(controller);
                mCurrentState = null;
            }
        };
        scheduleOnExecutor(runnable, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * An account change only moves the view state. When the state becomes NORMAL, the refresh
     * itself publishes a new list.
     */
    @Override
    public void accountStateModified(Account account, AccountState newState) {
        refreshViewState();
    }

    @Override
    public void presenceUpdated(RelationshipId relationshipId, Presence presence) {
        changeDataSet();
    }

    /**
     * Raises nothing if the state has not changed. Entering NORMAL publishes a list at once
     * instead of through the limiter. Any other new state cancels pending limited updates and
     * sends an empty list, so the view does not keep stale contacts. The list event is raised
     * before the state event.
     */
    private void refreshViewState() {
        Runnable runnable = new Runnable() {
            @Override public void run() {
                ViewState newState = getViewState();
                if (!newState.equals(mCurrentState)) {
                    mCurrentState = newState;
                    if (mCurrentState == ViewState.NORMAL) {
                        raiseEventDataSetChanged();
                    } else {
                        mEventLimiter.cancel();
                        mDataSetChangeEvent.raiseEvent(EventType.DATA_SET_CHANGED,
                                                       new ArrayList<Contact>());
                    }
                    mStateChangeEvent.raiseEvent(EventType.STATE_CHANGED, mCurrentState);
                }
            }
        };
        scheduleOnExecutor(runnable, 0, TimeUnit.MILLISECONDS);
    }

    private void changeDataSet() {
        mEventLimiter.schedule(mUpdateRunnable);
    }

    /**
     * Falls back to all contacts when no contact meets the online criteria. For example, with 0
     * online contacts and 12 in total, all 12 are sent. The list is built even when the state is
     * not NORMAL, but it is raised only in NORMAL.
     */
    private void raiseEventDataSetChanged() {
        List<Contact> contacts = mContactMaker.getContacts(mOnlineContactCriteria,
                                                           mContactComparator);
        if (contacts.size() == 0) {
            contacts = mContactMaker.getContacts(mAllContactCriteria, mContactComparator);
        }
        // The state is null while no view is registered
        if (mCurrentState != null && mCurrentState.equals(ViewState.NORMAL)) {
            mDataSetChangeEvent.raiseEvent(EventType.DATA_SET_CHANGED, contacts);
        }
    }

    /**
     * The order decides ties. With one Offline and one BadCredentials account, the tab is not all
     * offline, so the result is INVALID_CRED. With one connected and one Connecting account, the
     * result is NORMAL. If no account is connected or connecting, and the accounts are not all
     * Offline or BadCredentials, the result falls through to NORMAL.
     */
    private ViewState getViewState() {
        ViewState newState;
        if (mAccountService.getAccountList().isEmpty()) {
            newState = ViewState.NO_ACCOUNT;
        } else if (isAllOffline()) {
            newState = ViewState.ALL_OFFLINE;
        } else if (isInvalidCredentials()) {
            newState = ViewState.INVALID_CRED;
        } else if (mAccountService.getConnectedAccountList().size() > 0) {
            newState = ViewState.NORMAL;
        } else if (mAccountService.filterAccounts(AccountState.Connecting).size() > 0) {
            newState = ViewState.LOADING;
        } else {
            newState = ViewState.NORMAL;
        }
        return newState;
    }

    /**
     * With an empty account list this would be 0 == 0, which is why the empty case is checked
     * before it in getViewState.
     */
    private boolean isAllOffline() {
        int offlineCount = mAccountService.filterAccounts(AccountState.Offline).size();
        int totalCount = mAccountService.getAccountList().size();
        return offlineCount == totalCount;
    }

    /**
     * Needs at least one BadCredentials account, so a tab whose accounts are all Offline never
     * reaches this result. The all-Offline case is caught earlier.
     */
    private boolean isInvalidCredentials() {
        int offlineCount = mAccountService.filterAccounts(AccountState.Offline).size();
        int badCredCount = mAccountService.filterAccounts(AccountState.BadCredentials).size();
        int totalCount = mAccountService.getAccountList().size();
        return offlineCount + badCredCount == totalCount && badCredCount > 0;
    }

    /**
     * Synchronized on the controller and passed on to the shared controller executor.
     */
    private synchronized ScheduledFuture<?> scheduleOnExecutor(
            Runnable runnable, long delay,
            TimeUnit timeUnit) {
        return mExecutorUtils.scheduleOnControllerExecutor(runnable, delay, timeUnit);
    }

    public enum ViewState {
        NO_ACCOUNT,
        ALL_OFFLINE,
        INVALID_CRED,
        NO_NETWORK,
        NORMAL,
        LOADING
    }

    public enum EventType {
        STATE_CHANGED,
        DATA_SET_CHANGED
    }
}

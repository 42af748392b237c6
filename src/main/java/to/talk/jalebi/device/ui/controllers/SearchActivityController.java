/*
 * Connects the search screen to a ContactFilter over all contacts ordered by presence, and sets
 * the header, tip and empty-state views after each filter completes. registerViewListener has to
 * run before performSearch, because it stores the view and creates the filter. Address-book info
 * updates refresh the list on the UI thread. Favourite changes and listener removal run on the
 * controller executor.
 */
package to.talk.jalebi.device.ui.controllers;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.features.AllContactSelectionCriteria;
import to.talk.jalebi.app.features.ContactComparatorBasedOnPresence;
import to.talk.jalebi.app.features.ContactListMaker;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.contracts.service.IAddressBookListener;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IServiceFactory;
import to.talk.jalebi.device.ui.ListViewUpdater;
import to.talk.jalebi.device.ui.activities.SearchActivity;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.ExecutorUtils;

public class SearchActivityController {
    private IAddressBookService mAddressBookService;
    private ContactFilter mContactFilter;
    private SearchActivity mView;
    private ListViewUpdater mListViewUpdater;
    private ExecutorUtils mExecutorUtils = new ExecutorUtils();
    private ContactListMaker mContactMaker;
    /**
     * Only contact info updates are handled here. The refresh is posted through the activity so
     * that the list updater runs on the UI thread.
     */
    private IAddressBookListener mAddressBookListener = new IAddressBookListener() {

        @Override public void contactInfoUpdated(AddressBookContact contact) {
            mView.runOnUiThread(new Runnable() {
                @Override public void run() {
                    mListViewUpdater.updateEvent();
                }
            });
        }
    };

    public SearchActivityController() {
        IServiceFactory serviceFactory = new ServiceFactory();
        mAddressBookService = serviceFactory.getAddressBookService();
        mContactMaker = new FeatureFactory().getContactListMaker();
    }

    /**
     * The contact list is fetched only once, here, and handed to the filter. The listener is added
     * only after the view and updater are stored, so its callback always finds both set.
     */
    public void registerViewListener(SearchActivity viewListener,
                                     ListViewUpdater listViewUpdater) {
        mView = viewListener;
        mListViewUpdater = listViewUpdater;
        List<Contact> contacts =
                mContactMaker.getContacts(new AllContactSelectionCriteria(),
                                          new ContactComparatorBasedOnPresence());
        mContactFilter = new ContactFilter(mListViewUpdater, contacts, new ArrayList<String>());
        mAddressBookService.addAddressBookListener(mAddressBookListener);
    }

    /**
     * Registration happened on the caller's thread, but the removal is queued on the controller
     * executor.
     */
    public void unregisterViewListener() {
        scheduleNow(new Runnable() {
            @Override public void run() {
                mAddressBookService.removeAddressBookListener(mAddressBookListener);
            }

        });
    }


    /**
     * An empty query shows the tip and hides the header. A non-empty query hides the tip and shows
     * the header only when the count equals MAX_SEARCH_RESULTS exactly. For example, count == MAX
     * shows it and count 5 hides it. A count of 0 shows the add-contact view with the no-result
     * message, whatever the query.
     */
    public void performSearch(final CharSequence query) {
        mContactFilter.filter(query, new Filter.FilterListener() {
            @Override public void onFilterComplete(int count) {
                mView.scrollListToTop();
                if (query.length() > 0) {
                    if (count == ContactFilter.MAX_SEARCH_RESULTS) {
                        mView.setTop20HeaderVisibility(true);
                    } else {
                        mView.setTop20HeaderVisibility(false);
                    }
                    mView.setSearchTipVisibility(false);
                } else {
                    mView.setSearchTipVisibility(true);
                    mView.setTop20HeaderVisibility(false);
                }
                if (count == 0) {
                    mView.setAddContactViewVisibility(true,
                                                      mView.getString(R.string.no_result_message));
                } else {
                    mView.setAddContactViewVisibility(false, null);
                }
            }
        });
    }

    public void addToFavourites(final String contactId) {
        scheduleNow(new Runnable() {
            @Override public void run() {
                mAddressBookService.addToFavourites(contactId);
            }
        });
    }

    public void removeFromFavourites(final String contactId) {
        scheduleNow(new Runnable() {
            @Override public void run() {
                mAddressBookService.removeFromFavourites(contactId);
            }
        });
    }

    /**
     * Synchronized, and schedules with zero delay on the controller executor.
     */
    private synchronized ScheduledFuture<?> scheduleNow(Runnable runnable) {
        return mExecutorUtils.scheduleOnControllerExecutor(runnable, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * The view operations that performSearch drives on the search screen.
     */
    public interface Listener {

        void setAddContactViewVisibility(boolean visibility, CharSequence message);

        void setTop20HeaderVisibility(boolean visibility);

        void setSearchTipVisibility(boolean visibility);

        void scrollListToTop();

    }
}

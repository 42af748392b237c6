/*
 * Shows favourite and recent contacts in one list built from a merged adapter. The controller and
 * adapter are created in onCreate only when TalkToApplication.isReady() holds. onStart registers a
 * UIEvent with the controller, marks the tab active and refreshes the list; onStop unregisters and
 * marks it inactive, and updates arriving while inactive are dropped. An item click opens
 * ChatActivity for that contact, while a long click or avatar click opens a context menu to add or
 * remove the contact as a favourite.
 */
package to.talk.jalebi.device.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.device.TalkToApplication;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.device.ui.adapters.ContactOnClickListener;
import to.talk.jalebi.device.ui.adapters.FavouriteTabMergedAdapter;
import to.talk.jalebi.device.ui.adapters.OnlineContactsAdapter;
import to.talk.jalebi.device.ui.adapters.RecentContactsAdapter;
import to.talk.jalebi.device.ui.controllers.FavouritesTabController;
import to.talk.jalebi.device.ui.controllers.FavouritesTabController.EventType;
import to.talk.jalebi.device.ui.controllers.UIEvent;
import to.talk.jalebi.device.ui.controllers.UIEventHandler;
import to.talk.jalebi.serverProxy.client.ConnectionState;

public class FavouritesTab extends Fragment {

    /**
     * Both stay null when the application was not ready during onCreate.
     */
    private FavouritesTabController mController;
    private FavouriteTabMergedAdapter mAdapter;

    /**
     * Set by an avatar click or long click just before the context menu opens; onCreateContextMenu
     * and onContextItemSelected read it.
     */
    private Contact longClickedContact;
    /**
     * True only between onStart and onStop; gates every adapter update.
     */
    private boolean mIsActive;

    private UIEventHandler<EventType, List<Contact>> uiEventHandler = new UIEventHandler<EventType, List<Contact>>() {

        @Override
        public void run(final EventType eventType, final List<Contact> data) {
            if (mIsActive) {
                // Any event type other than RECENT_UPDATED replaces the favourite list.
                if (eventType.equals(EventType.RECENT_UPDATED))
                    mAdapter.setRecentContacts(data);
                else
                    mAdapter.setFavouriteContacts(data);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TalkToApplication.isReady()) {
            mController = new FavouritesTabController();
            mAdapter = getAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favourite_contacts_tab, container, false);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(mAdapter);
        // The empty view is shown whenever the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.empty_view));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh UIEvent is registered on every start, tied to the current activity and the
        // shared handler.
        UIEvent<EventType, List<Contact>> uiEvent = new UIEvent<EventType, List<Contact>>(getActivity(),
                uiEventHandler);
        mController.registerForUIEvent(uiEvent);
        mIsActive = true;
        // The connection state is not used by connectionStateChanged; this only redraws the list
        // once the tab is active.
        connectionStateChanged(NetworkManager.getInstance().getConnectionState());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering stops controller events from arriving after the tab is no longer visible.
        mController.unregisterFromUIEvent();
        mIsActive = false;
    }

    // The context menu this tab opened last: the tabs share item ids, and each one is offered
    // every chosen item, so a tab acts only on an item of its own menu.
    private ContextMenu mContextMenu;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Kept so onContextItemSelected can check that a chosen item belongs to this menu.
        mContextMenu = menu;
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.online_contact_context_menu, menu);
        menu.setHeaderTitle(longClickedContact.getName());
        // Only the action that applies stays visible: for a favourite just "remove", otherwise
        // just "add".
        if (longClickedContact.isFavourite())
            menu.findItem(R.id.menu_add_to_favourites).setVisible(false);
        else
            menu.findItem(R.id.menu_remove_from_favourites).setVisible(false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Identity comparison: the item must be the very object found in this tab's own menu;
        // anything else is passed on to super.
        if (mContextMenu == null || mContextMenu.findItem(item.getItemId()) != item) {
            return super.onContextItemSelected(item);
        }
        final String contactId = longClickedContact.getId();
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_add_to_favourites:
                // The toast follows the controller call directly and does not wait for any result.
                mController.addToFavourites(contactId);
                showToast(getString(R.string.added_to_favourites_toast));
                break;
            case R.id.menu_remove_from_favourites:
                mController.removeFromFavourites(contactId);
                showToast(getString(R.string.removed_from_favourites_toast));
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    private void showToast(final String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private View findViewById(int id) {
        return getView().findViewById(id);
    }

    /**
     * Callable from outside the tab; while inactive it does nothing, otherwise it only asks the
     * adapter to redraw.
     */
    public void connectionStateChanged(final ConnectionState connectionState) {
        if (mIsActive)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Called from onCreate, so getActivity already returns the attached activity; both child
     * adapters share one click listener.
     */
    private FavouriteTabMergedAdapter getAdapter() {
        final Activity activity = getActivity();

        final ContactOnClickListener<Contact> contactOnClickListener = new ContactOnClickListener<Contact>() {

            @Override
            public void onItemClick(final View view, final Contact contact) {
                final Intent chatActivity = new Intent(activity, ChatActivity.class);
                // The chat screen receives only the contact id, under the "contact_id" key.
                chatActivity.putExtra("contact_id", contact.getId());
                startActivity(chatActivity);
            }

            @Override
            public void onAvatarClick(final View view, final Contact contact) {
                longClickedContact = contact;
                // The view is registered before openContextMenu, so this fragment's
                // onCreateContextMenu builds the menu for it.
                registerForContextMenu(view);
                activity.openContextMenu(view);
            }

            @Override
            public void onItemLongClick(final View view, final Contact contact) {
                longClickedContact = contact;
                registerForContextMenu(view);
                activity.openContextMenu(view);
            }
        };

        final OnlineContactsAdapter onlineContactAdapter = new OnlineContactsAdapter(activity, new UiUtils(activity),
                contactOnClickListener);
        final RecentContactsAdapter recentContactsAdapter = new RecentContactsAdapter(activity,
                new UiUtils(activity), contactOnClickListener);

        return new FavouriteTabMergedAdapter(activity, onlineContactAdapter, recentContactsAdapter);
    }

}

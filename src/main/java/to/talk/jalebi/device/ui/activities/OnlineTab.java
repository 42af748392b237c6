/*
 * Shows the online contacts tab. A controller pushes two kinds of event: a view state that decides
 * which of the list or empty views is visible, and new contact lists that reach the adapter
 * through a ListViewUpdater. Both handlers are registered in onStart and removed in onStop.
 * mIsActive is true only between those calls and gates the handlers and connectionStateChanged.
 * Tapping a contact opens a chat. Tapping an avatar opens a context menu to add the contact to
 * favourites or remove it.
 */
package to.talk.jalebi.device.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.device.TalkToApplication;
import to.talk.jalebi.device.ui.ListViewUpdateHandler;
import to.talk.jalebi.device.ui.ListViewUpdater;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.device.ui.adapters.ContactOnClickListener;
import to.talk.jalebi.device.ui.adapters.OnlineContactsAdapter;
import to.talk.jalebi.device.ui.controllers.OnlineTabController;
import to.talk.jalebi.device.ui.controllers.UIEvent;
import to.talk.jalebi.device.ui.controllers.UIEventHandler;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.utils.Utils;

public class OnlineTab extends Fragment {

	private OnlineContactsAdapter mContactsAdapter;
	private OnlineTabController mController;
	/**
	 * Set in onStart and cleared in onStop. Events and connection changes that arrive while it is
	 * false are dropped.
	 */
	private boolean mIsActive = false;
	/**
	 * Set by an avatar click, not a long click. onCreateContextMenu and onContextItemSelected read
	 * it.
	 */
	private Contact longClickedContact;
	/**
	 * Created in onCreateView and cancelled in onStop.
	 */
	private ListViewUpdater<List<Contact>> mListViewUpdater;
	
	private UIEventHandler<OnlineTabController.EventType, OnlineTabController.ViewState>
										mStateChangeHandler = 
		new UIEventHandler<OnlineTabController.EventType, OnlineTabController.ViewState>() {
										
		@Override
		public void run(OnlineTabController.EventType type, OnlineTabController.ViewState state) {
			// Only STATE_CHANGED events act here; the same controller sends DATA_SET_CHANGED to
			// the other handler.
			if (type.equals(OnlineTabController.EventType.STATE_CHANGED)) {
				Utils.logD("TalkTo_OnlineTab", "roster state changed " + state);
				if (!mIsActive) {
					return;
				}
				// Every candidate view is hidden first, so only the view for the new state stays
				// visible.
				hideAll();
				getView(state).setVisibility(View.VISIBLE);
			}
		}
	};
    
	private UIEventHandler<OnlineTabController.EventType, List<Contact>> 
												mDataSetChangeHandler = 
			new UIEventHandler<OnlineTabController.EventType, List<Contact>>() {
				
				@Override
				public void run(OnlineTabController.EventType type, List<Contact> contacts) {
					if (type.equals(OnlineTabController.EventType.DATA_SET_CHANGED)) {
						Utils.logV("TalkTo_OnlineTab", "roster data changed " + contacts.size());
						if (!mIsActive) {
							return;
						}
						// The updater passes the list to the update callback built in
						// onCreateView, which sets it on the adapter.
						mListViewUpdater.updateEventWithData(contacts);
					}
				}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter and controller are created only once the application reports ready;
		// otherwise both stay null.
		if (TalkToApplication.isReady()) {
			mContactsAdapter = getAdapter();
			mController = new OnlineTabController();
		}
	}
	
	private OnlineContactsAdapter getAdapter() {
		ContactOnClickListener<Contact> contactOnClickListener =
											new ContactOnClickListener<Contact>() {

			@Override
			public void onItemLongClick(View view, Contact data) { }

			@Override
			public void onItemClick(View view, Contact data) {
				// Opens the chat screen and passes the contact's id under "contact_id".
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("contact_id", data.getId());
				startActivity(intent);
			}

			@Override
			public void onAvatarClick(View view, Contact data) {
				// The contact must be stored before the menu opens, because onCreateContextMenu
				// reads it for the title and for the favourite items.
				longClickedContact = data;
				registerForContextMenu(view);
				getActivity().openContextMenu(view);
			}
		};
		
		return new OnlineContactsAdapter(
										getActivity(), new UiUtils(getActivity()),
										contactOnClickListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View fragmentView = inflater.inflate(R.layout.online_contacts_tab, container, false);
	    
	    ListView listView = (ListView) fragmentView.findViewById(R.id.list);
		
		listView.setAdapter(mContactsAdapter);
		// The ListView shows this view by itself whenever the adapter has no rows.
		listView.setEmptyView(fragmentView.findViewById(R.id.no_contact_empty_view));
		mListViewUpdater = new ListViewUpdater<List<Contact>>(listView, 
															new ListViewUpdateHandler<List<Contact>>() {

			@Override
			public void update(List<Contact> data) {
				mContactsAdapter.setContacts(data);
			}
		});
		return fragmentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Must be set before connectionStateChanged below, which returns early while inactive.
		mIsActive = true;
		UIEvent<OnlineTabController.EventType, 
				OnlineTabController.ViewState> stateChangeEvent =
					new UIEvent<OnlineTabController.EventType, OnlineTabController.ViewState>(
							getActivity(), mStateChangeHandler);
		
		UIEvent<OnlineTabController.EventType, List<Contact>> dataSetChangeEvent =
				new UIEvent<OnlineTabController.EventType, List<Contact>>(getActivity(), 
																		mDataSetChangeHandler);
		
		mController.registerView(stateChangeEvent, dataSetChangeEvent);
		// Applies the current connection state at once instead of waiting for the next change.
		connectionStateChanged(NetworkManager.getInstance().getConnectionState());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mController.unregisterView();
		mIsActive = false;
		mListViewUpdater.cancel();
	}
	
	// The context menu this tab opened last: the tabs share item ids, and each one is offered
	// every chosen item, so a tab acts only on an item of its own menu.
	private ContextMenu mContextMenu;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		mContextMenu = menu;
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.online_contact_context_menu, menu);
		menu.setHeaderTitle(longClickedContact.getName());
		
		// Exactly one of add and remove stays visible, chosen by whether the contact is already a
		// favourite.
		if (longClickedContact.isFavourite()) {
			MenuItem item = menu.findItem(R.id.menu_add_to_favourites);
			item.setVisible(false);
		}
		else {
			MenuItem item = menu.findItem(R.id.menu_remove_from_favourites);
			item.setVisible(false);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The != compares object identity, so an item with the same id from another tab's menu is
		// not handled here.
		if (mContextMenu == null || mContextMenu.findItem(item.getItemId()) != item) {
			return super.onContextItemSelected(item);
		}
		boolean retVal = true;
		switch(item.getItemId()) {
		case(R.id.menu_add_to_favourites): {
			// Acts on the contact stored when the menu was opened.
			mController.addToFavourites(longClickedContact.getId());
			showToast(getString(R.string.added_to_favourites_toast));
			break;
		}
		case(R.id.menu_remove_from_favourites): {
			mController.removeFromFavourites(longClickedContact.getId());
			showToast(getString(R.string.removed_from_favourites_toast));
			break;
		}
		default:
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	private void showToast(String str) {
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}
	
	public void connectionStateChanged(ConnectionState state) {
		if (!mIsActive) {
			return;
		}
		
		int visibility;
		// NetworkDisconnected hides go_online and add_account; every other state shows them.
		if (state.equals(ConnectionState.NetworkDisconnected)) {
			visibility = View.GONE;
		}
		else {
			visibility = View.VISIBLE;
		}
		
		findViewById(R.id.go_online).setVisibility(visibility);
		// add_account may be absent from the current hierarchy, so it is null-checked; go_online
		// is not.
		View view = findViewById(R.id.add_account);
		if (view != null) {
			view.setVisibility(visibility);
		}
		
		// Makes the list redraw its rows for the new connection state.
		mContactsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * NO_ACCOUNT and INVALID_CRED views sit in ViewStubs and are inflated on first use. Any
	 * unlisted state yields null.
	 */
	private View getView(OnlineTabController.ViewState state) {
		View view;
		switch (state) {
		case NORMAL: {
			view = findViewById(R.id.list);
			break;
		}
		case NO_ACCOUNT: {
			view = getEmptyView(R.id.no_account_empty_view_stub, R.id.no_account_empty_view);
			break;
		}
		case ALL_OFFLINE: {
			view = findViewById(R.id.accounts_offline_empty_view);
			break;
		}
		case INVALID_CRED: {
			view = getEmptyView(R.id.invalid_cred_empty_view_stub, R.id.invalid_cred_empty_view);
			break;
		}
		case LOADING: {
			view = findViewById(R.id.loading_contacts_empty_view);
			break;
		}
		default: {
			view = null;
		}
		}
		
		return view;
	}
	
	private View getEmptyView(int stubId, int viewId) {
		ViewStub viewStub = (ViewStub) findViewById(stubId);
		// A ViewStub is removed from the hierarchy once inflated, so on later calls the stub id
		// finds nothing and only the lookup by view id runs.
		if (viewStub != null) {
			viewStub.inflate();
		}
		return findViewById(viewId);
	}
	
	private void hideAll() {
		
        // Views still inside uninflated stubs are not found and are skipped by hideViewById.
        hideViewById(R.id.list);
        hideViewById(R.id.accounts_offline_empty_view);
        hideViewById(R.id.loading_contacts_empty_view);
        hideViewById(R.id.invalid_cred_empty_view);
        hideViewById(R.id.no_account_empty_view);
        hideViewById(R.id.no_contact_empty_view);
	}
	
	private void hideViewById(int id) {
		View view = findViewById(id);
        if (view != null) {
        	view.setVisibility(View.GONE);
        }
	}
	
	private View findViewById(int id) {
		// This calls Fragment.getView(), the root view returned by onCreateView, not the
		// getView(ViewState) overload above.
		return getView().findViewById(id);
	}
}

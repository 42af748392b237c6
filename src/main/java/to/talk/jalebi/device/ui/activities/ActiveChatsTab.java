/*
 * Shows the user's active chats in a list and turns taps into actions. The controller pushes fresh
 * chat lists through mListener, which hands them to the adapter on the UI thread. onStart
 * registers that listener with the controller and onStop removes it, so lists arrive only while
 * the tab is started. Tapping a row opens the chat. Tapping an avatar opens a context menu to add
 * or remove a favourite or end the chat, and the menu acts on the contact remembered from that
 * tap.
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
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.ActiveChatItem;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.device.TalkToApplication;
import to.talk.jalebi.device.ui.adapters.ChatsTabAdapter;
import to.talk.jalebi.device.ui.adapters.ContactOnClickListener;
import to.talk.jalebi.device.ui.controllers.ChatsTabController;
import to.talk.jalebi.serverProxy.client.ConnectionState;

public class ActiveChatsTab extends Fragment {
    /**
     * The contact whose avatar was tapped last. onCreateContextMenu uses it for the header and for
     * choosing menu items, and onContextItemSelected uses it as the contact to act on.
     */
    private Contact mLongClickedContact;
    private ChatsTabAdapter mAdapter;
    private ChatsTabController mActiveChatController;
    /**
     * True from onStart until onStop, so connection changes redraw the list only while the tab is
     * started.
     */
    private boolean mIsActive;

    private ContactOnClickListener<Contact> mContactOnClickListener = new ContactOnClickListener<Contact>() {
        @Override
        public void onItemClick(View view, Contact contact) {
            // ChatActivity gets the contact's id under the "contact_id" key.
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("contact_id", contact.getId());
            startActivity(intent);
        }

        @Override
        public void onAvatarClick(View view, Contact contact) {
            // Set before the menu opens, since onCreateContextMenu builds the menu from this
            // contact.
            mLongClickedContact = contact;
            // Registering the view lets this fragment's onCreateContextMenu build the menu that
            // openContextMenu shows.
            registerForContextMenu(view);
            getActivity().openContextMenu(view);
        }

        // A long click does nothing here.
        @Override
        public void onItemLongClick(View view, Contact contact) {
        }
    };

    private ChatsTabController.IActiveChatControllerListener mListener = new ChatsTabController.IActiveChatControllerListener() {
        @Override
        public void refreshList(final List<ActiveChatItem> activeChats) {
            // refreshList may be called off the UI thread, so the adapter update is posted to the
            // UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setActiveChatItems(activeChats);
                }
            });
        }
    };

    /**
     * The new state is not read. The rows are only redrawn, and only while the tab is started.
     */
    public void connectionStateChanged(ConnectionState connectionStateArgs) {
        if (mIsActive) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and controller are created only once the application reports ready. Later
        // callbacks use them.
        if (TalkToApplication.isReady()) {
            mAdapter = new ChatsTabAdapter(getActivity(), mContactOnClickListener);
            mActiveChatController = new ChatsTabController();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View chatsViewFragment = inflater.inflate(R.layout.active_chats_tab, container, false);
        ListView activeChatsListView = (ListView) chatsViewFragment.findViewById(R.id.list);
        activeChatsListView.setAdapter(mAdapter);
        // The empty view is shown whenever the adapter has no items.
        activeChatsListView.setEmptyView(chatsViewFragment.findViewById(R.id.empty_view));
        return chatsViewFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with leaveChatsTab in onStop, so the controller holds the listener only while the
        // tab is started.
        mActiveChatController.enterChatsTab(mListener);
        mIsActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mActiveChatController.leaveChatsTab(mListener);
        mIsActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is told on every resume, including the first one after onStart.
        mActiveChatController.chatsTabResumed();
    }

    // The context menu this tab opened last: the tabs share item ids, and each one is offered
    // every chosen item, so a tab acts only on an item of its own menu.
    private ContextMenu mContextMenu;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        mContextMenu = menu;
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.active_chats_context_menu, menu);

        menu.setHeaderTitle(mLongClickedContact.getName());

        // Only one of the two favourite items stays visible, chosen by the contact's current
        // state.
        if (mLongClickedContact.isFavourite()) {
            menu.findItem(R.id.menu_add_to_favourites).setVisible(false);
        } else {
            menu.findItem(R.id.menu_remove_from_favourites).setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // findItem returns this tab's own item for that id. If another tab's menu offers the same
        // id, the object differs, so the item is passed on unhandled.
        if (mContextMenu == null || mContextMenu.findItem(item.getItemId()) != item) {
            return super.onContextItemSelected(item);
        }
        // Stays true for the three actions this tab owns. Any other id gets the result of the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_add_to_favourites:
                mActiveChatController.addToFavourites(mLongClickedContact.getId());
                showToast(getString(R.string.added_to_favourites_toast));
                break;
            case R.id.menu_remove_from_favourites:
                mActiveChatController.removeFromFavourites(mLongClickedContact.getId());
                showToast(getString(R.string.removed_from_favourites_toast));
                break;
            case R.id.menu_end_chat:
                // Ending a chat shows no toast, unlike the favourite actions.
                mActiveChatController.endChat(mLongClickedContact.getId());
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}

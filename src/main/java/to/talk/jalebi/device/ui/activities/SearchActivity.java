/*
 * Screen that searches contacts as the user types and lists the results. onReady inflates the
 * layout, builds the adapter and a ListViewUpdater that hands each result list to it, wires the
 * search box and list touch listener, and creates the controller. Each text change goes to the
 * controller's performSearch. The controller is registered with this activity and the updater in
 * onStart and unregistered in onStop, and it calls back through the Listener methods at the bottom
 * to toggle the header, tip and footer and to scroll. Tapping a result opens a chat, and tapping
 * an avatar opens a favourites menu.
 */
package to.talk.jalebi.device.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.SearchResult;
import to.talk.jalebi.device.ui.ListViewUpdateHandler;
import to.talk.jalebi.device.ui.ListViewUpdater;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.device.ui.adapters.ContactOnClickListener;
import to.talk.jalebi.device.ui.adapters.SearchResultAdapter;
import to.talk.jalebi.device.ui.controllers.SearchActivityController;

public class SearchActivity extends BaseActivity implements SearchActivityController.Listener {

	/**
	 * Lets the controller push new result lists; the handler built in onReady forwards each list
	 * to the adapter through setContacts.
	 */
	private ListViewUpdater<List<SearchResult>> mListViewUpdater;
	private SearchActivityController mController;
	private TextView mFooterText;

	/**
	 * Contact whose avatar was last tapped, set just before the context menu opens;
	 * onCreateContextMenu and onContextItemSelected read it because the menu carries no row of its
	 * own.
	 */
	private SearchResult longClickedContact;

	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override public void afterTextChanged(Editable s) {}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence query, int start, int before, int count) {
			// Each change to the search box text is passed on whole as the query, so the
			// controller sees every intermediate string.
			mController.performSearch(query);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReady(Bundle savedState) {
		// Views are built here rather than in onCreate, and the controller is created only after
		// the listeners are attached.
		setContentView(R.layout.search_activity);
		ListView listView = (ListView) findViewById(R.id.list);
		// The footer is added before setAdapter, which older ListView versions require.
		setupHeaderAndFooter(listView);
		final SearchResultAdapter searchResultAdapter = getAdapter();
		listView.setAdapter(searchResultAdapter);
		mListViewUpdater = new ListViewUpdater<>(listView,
				new ListViewUpdateHandler<List<SearchResult>>() {
					@Override
					public void update(List<SearchResult> data) {
						searchResultAdapter.setContacts(data);
					}
				});
		attachListeners(listView);
		mController = new SearchActivityController();
	}

	private SearchResultAdapter getAdapter() {
		ContactOnClickListener<SearchResult> contactOnClickListener =
											new ContactOnClickListener<SearchResult>() {
			@Override
			public void onItemClick(View v, SearchResult contact) {
				// Opens the chat by contact id and finishes this screen, so back does not return
				// to the search results.
				Intent intent = new Intent(SearchActivity.this, ChatActivity.class);
				intent.putExtra("contact_id", contact.getId());
				SearchActivity.this.startActivity(intent);
				SearchActivity.this.finish();
			}

			@Override
			public void onAvatarClick(View v, SearchResult contact) {
				// The contact is stored first, then the menu is registered, opened and
				// unregistered on the avatar view, so the menu appears on this tap but not on
				// later long presses of that view.
				longClickedContact = contact;
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);
			}

			// Long presses on a result do nothing here.
			@Override
			public void onItemLongClick(View v, SearchResult contact) {
			}
		};

		return new SearchResultAdapter(this, new UiUtils(this), contactOnClickListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregisterViewListener in onStop, so the controller reaches the views only
		// between start and stop; the search box is then cleared.
		mController.registerViewListener(this, mListViewUpdater);
		((TextView) findViewById(R.id.search_box)).setText("");
	}

	@Override
	public void onStop() {
		super.onStop();
		mController.unregisterViewListener();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.online_contact_context_menu, menu);
		// The inflated menu holds both add and remove entries, and one is hidden from the
		// favourite flag; for example, a favourite contact shows only the remove entry.
		menu.setHeaderTitle(longClickedContact.getTitle().getString());
		if (longClickedContact.isFavourite()) {
			MenuItem item = menu.findItem(R.id.menu_add_to_favourites);
			item.setVisible(false);
		} else {
			MenuItem item = menu.findItem(R.id.menu_remove_from_favourites);
			item.setVisible(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The two favourites items always report handled; any other item takes the superclass
		// result.
		boolean selected = true;
		String contactId = longClickedContact.getId();
		switch (item.getItemId()) {
			case R.id.menu_add_to_favourites:
				mController.addToFavourites(contactId);
				showToast(getString(R.string.added_to_favourites_toast));
				break;
			case R.id.menu_remove_from_favourites:
				mController.removeFromFavourites(contactId);
				showToast(getString(R.string.removed_from_favourites_toast));
				break;
			default:
				selected = super.onContextItemSelected(item);
		}
		return selected;
	}

	private void showToast(String string) {
		Toast.makeText(SearchActivity.this, string, Toast.LENGTH_SHORT).show();
	}

	private void attachListeners(ListView listView) {
		((TextView) findViewById(R.id.search_box)).addTextChangedListener(mTextWatcher);
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list hides the soft keyboard, and returning false leaves the
				// event to the list for scrolling and clicks.
				hideKeyboard();
				return false;
			}
		});
	}

	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The list's window token is used, which belongs to the same window as the search box.
		mgr.hideSoftInputFromWindow(findViewById(R.id.list).getWindowToken(), 0);
	}

	private void setupHeaderAndFooter(ListView listView) {
		View footer = LayoutInflater
				.from(SearchActivity.this).inflate(R.layout.search_footer, null);
		listView.addFooterView(footer);
		mFooterText = (TextView) footer.findViewById(R.id.footer_text);
		// The top-20 header, search tip and footer start hidden until the controller shows them.
		setTop20HeaderVisibility(false);
		setSearchTipVisibility(false);
		setAddContactViewVisibility(false, null);
	}

	public void upTriangleClicked(View v) {
		// Returns to the home screen and finishes this one instead of leaving it on the back
		// stack.
		startActivity(new Intent(SearchActivity.this, HomeActivity.class));
		finish();
	}

	public void addContactClicked(View v) {
		Intent intent = new Intent(SearchActivity.this, AddContact.class);
		startActivity(intent);
	}

	@Override
	public void setAddContactViewVisibility(boolean visibility, CharSequence query) {
		// When visible, the footer shows the query; when hidden, its old text is left in place.
		mFooterText.setVisibility(visibility ? View.VISIBLE : View.GONE);
		if (visibility) {
			mFooterText.setText(query);
		}
	}

	/**
	 * Selecting position 0 moves the list back to its first row.
	 */
	@Override
	public void scrollListToTop() {
		((ListView) findViewById(R.id.list)).setSelection(0);
	}

	@Override
	public void setSearchTipVisibility(boolean visibility) {
		findViewById(R.id.search_tip).setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setTop20HeaderVisibility(boolean flag) {
		// The separator and the top-20 header always share one visibility.
		int visibility = flag ? View.VISIBLE : View.GONE;
		findViewById(R.id.separator).setVisibility(visibility);
		findViewById(R.id.top_20_header).setVisibility(visibility);
	}
}

/*
 * Builds the home screen as three tabs (chats, favourites, online) that appear both as TabHost
 * tabs and as ViewPager pages, kept in step by index: a swipe selects the tab and a tab change
 * moves the pager. Setup runs in onReady rather than onCreate. It sets the layout, then the tab
 * host, then the pager, then the starting tab, then creates the controller. Once the action bar
 * menu is ready, a handler is registered with the controller. Each roster state it receives
 * toggles the loading and no-network action bar items and is forwarded to the three fragments as a
 * connection state. The options menu opens other screens or a feedback e-mail.
 */
package to.talk.jalebi.device.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

import to.talk.R;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.device.android.compatibility.actionbar.ActionBarHelper;
import to.talk.jalebi.device.android.compatibility.actionbar.FragmentsActivityWithActionBar;
import to.talk.jalebi.device.android.compatibility.tabs.HomePagerAdapter;
import to.talk.jalebi.device.android.compatibility.tabs.TabDetail;
import to.talk.jalebi.device.ui.controllers.HomeController;
import to.talk.jalebi.device.ui.controllers.UIEvent;
import to.talk.jalebi.device.ui.controllers.UIEventHandler;
import to.talk.jalebi.serverProxy.client.ConnectionState;

/**
 * This class is the parent class for the complete Home UI of the App.
 * It is responsible for providing User Interface for viewing
 * -	Active Conversations
 * -	Online Contacts
 * -	Favourite Contacts 
 * 
 *
 * It contains tabs UI for each of the above 
 * mentioned use cases. Main Tab UI is controlled by android.widget.TabHost class.  
 * This class listens to network state changes events and calls its child tabs to update
 * its UI.
 */
public class HomeActivity extends FragmentsActivityWithActionBar implements
										TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * Intent extra key for the tab index to open, read on creation and by
	 * restoreTabPosition(Intent); the same key stores the index in the saved state.
	 */
	public static String SELECTED_TAB = "selected_tab";
	/**
	 * Index 2 is the third tab added in populateTabs, so with no extra and no saved state the
	 * online tab opens first.
	 */
	private static final int DEFAULT_TAB_POS = 2;
	
	private TabHost mTabHost;
	
	/**
	 * Filled in initViewPager; position i must be the fragment of tab i, because refreshFragments
	 * casts each entry by its index.
	 */
	private List<Fragment> mFragments = new Vector<Fragment>();
	private ViewPager mViewPager;
	
	private HomeController mController;
	
	private ActionBarHelper mActionBarHelper;

	/**
	 * Both items are looked up in onCreateOptionsMenu and only shown or hidden by the roster state
	 * handler.
	 */
	private MenuItem mNoNetworkMenu;
	private MenuItem mLoadingMenu;
 	
	@Override
    public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}

	@Override
	public void onReady(Bundle savedState) {
		super.onReady(savedState);
	    // The layout must be set before initTabHost and initViewPager look up their views in it.
	    setContentView(R.layout.home_activity);
		
	    initTabHost(savedState);
	    initViewPager();
	    // Must follow initViewPager. Selecting a tab fires onTabChanged, which moves mViewPager
	    // and would fail while it is still null.
	    restoreTabPosition(savedState);
	    
		mController = new HomeController();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent switches tabs only when it carries SELECTED_TAB; otherwise the current tab
		// stays.
		restoreTabPosition(intent);
	}
	
	@Override
	public void onActionBarCreated(ActionBarHelper actionBarHelper) {
		this.mActionBarHelper = actionBarHelper;
		this.mActionBarHelper.setDisplayShowTitleEnabled(false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // This stores the index that restoreTabPosition(Bundle) reads back when the activity is
	    // recreated.
	    outState.putInt(SELECTED_TAB, this.mTabHost.getCurrentTab());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Passes the selected tab's tag to updateTabUi on every resume, not only when the tab
		// changes.
		updateTabUi(mTabHost.getCurrentTabTag());
	}
	
	private void initTabHost(Bundle savedState) {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added to a TabHost found by id.
		mTabHost.setup();
	    populateTabs(savedState);
	    // The listener is registered after the tabs are added, so adding them does not reach
	    // onTabChanged.
	    mTabHost.setOnTabChangedListener(this);
	}
	
	private void restoreTabPosition(Bundle savedState) {
		// The saved state wins over the intent. For example, if the activity is launched with
		// extra 0 and then recreated while tab 1 was showing, it returns to tab 1.
		int defaultTab = getIntent().getIntExtra(SELECTED_TAB, DEFAULT_TAB_POS);
		if (savedState != null) {
			defaultTab = savedState.getInt(SELECTED_TAB);
		}
		mTabHost.setCurrentTab(defaultTab);
	}
	
	private void restoreTabPosition(Intent intent) {
		if (intent.hasExtra(SELECTED_TAB)) {
			int defaultTab = intent.getIntExtra(SELECTED_TAB, DEFAULT_TAB_POS);
			mTabHost.setCurrentTab(defaultTab);
		}
	}
	
	/**
	 * Each tag is the class's toString(), such as "class ...ActiveChatsTab". The order of the
	 * addTab calls fixes the indices at 0 chats, 1 favourites, 2 online.
	 */
	private void populateTabs(Bundle args) {
		TabDetail activeChats = new TabDetail(ActiveChatsTab.class.toString(),
				ActiveChatsTab.class, args);
		TabDetail favouriteContacts = 
				new TabDetail(FavouritesTab.class.toString(), FavouritesTab.class, args);
		TabDetail allContacts = 
				new TabDetail(OnlineTab.class.toString(), OnlineTab.class, args);
		
		addTab(getString(R.string.chats_tab_title), activeChats);
		addTab(getString(R.string.favourites_tab_title), favouriteContacts);
		addTab(getString(R.string.online_tab_title), allContacts);
	}
	
	/**
	 * To create a custom view for a tab
	 * 
	 * @param text : Name of the tab appearing
	 * @return newly created view
	 */
	private View getTabView(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
	    TextView title = (TextView) view.findViewById(R.id.title);
	    if (title != null) {
	    	title.setText(text);
	    }
	    return view;
	}
	
	private void addTab(String text, TabDetail tabDetail) {
	    View tabView = getTabView(text);
	    // The tag from TabDetail is what onTabChanged later receives as tabId.
	    TabHost.TabSpec tabSpec = getTabSpec(mTabHost, tabDetail.getTag(), text, tabView);
	    mTabHost.addTab(tabSpec);
	}
	
	/**
	 * To initialize ViewPager
	 */
	private void initViewPager() {
		// Same order as populateTabs, so pager page i and tab i show the same screen.
		mFragments.add(Fragment.instantiate(this, ActiveChatsTab.class.getName()));
		mFragments.add(Fragment.instantiate(this, FavouritesTab.class.getName()));
		mFragments.add(Fragment.instantiate(this, OnlineTab.class.getName()));
		
		HomePagerAdapter homePagerAdapter = 
				new HomePagerAdapter(super.getSupportFragmentManager(), mFragments);
		
		this.mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(homePagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	public void onPageScrollStateChanged(int state) { }

	/**
	 * The two listeners call each other. The round trip stops because the other side is already at
	 * that index and does not report it as a change.
	 */
	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onTabChanged(String tabId) {
		// The index is read from the tab host rather than from tabId, because the pager is
		// addressed by position.
		int position = mTabHost.getCurrentTab();
		mViewPager.setCurrentItem(position);
		updateTabUi(tabId);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_activity_options_menu, menu);
		mNoNetworkMenu = menu.findItem(R.id.menu_home_activity_no_network);
		mLoadingMenu = menu.findItem(R.id.menu_home_activity_progress);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Any activity specific menu options that is added in the overflow menu should be handled
	 * in this method
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true; any other id is left to the superclass.
		boolean retVal = true;
	    switch (item.getItemId()) {
	    case R.id.menu_home_activity_accounts: {
			Intent intent = new Intent(this, AccountsActivity.class);
			startActivity(intent);
			break;
		}
	    case R.id.menu_home_activity_search_contact: {
	    	Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
	    }
	    case R.id.menu_feedback: {
	    	showFeedbackActivity();
	    	break;
	    }
	    case R.id.menu__about: {
	    	startActivity(new Intent(this, AboutActivity.class));
	    	break;
	    }
	    default:
	    	retVal = super.onOptionsItemSelected(item);
	    }
	    return retVal;
	}
	
	private void showFeedbackActivity() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    // EXTRA_EMAIL takes an array of recipients, not a single string.
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
	    String subjectLine = 
	    		getString(R.string.feedback_subject_line) + " " + AppConfiguration.versionNumber;
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
	    emailIntent.setType("plain/text");
	    
	    // startActivity throws when no activity can handle the intent, so a toast is shown in that
	    // case.
	    if (validateSendIntent(emailIntent)) {
	    	startActivity(emailIntent);
	    }
	    else {
	    	Toast.makeText(
	    			this, getString(R.string.feedback_empty_action_msg), Toast.LENGTH_SHORT).show();
	    }
	}
	
	private boolean validateSendIntent(Intent intent) {
		PackageManager packageManager = getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
		// startActivity requires.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
		        PackageManager.MATCH_DEFAULT_ONLY);
		return activities.size() > 0;
	}
	
	@Override
	public void onActionBarMenuReady(ActionBarHelper actionBarHelper) {
		mActionBarHelper = actionBarHelper;
		UIEventHandler<HomeController.EventType, HomeController.RosterState> uiEventHandler =
		new UIEventHandler<HomeController.EventType, HomeController.RosterState>() {
			@Override
			public void run(HomeController.EventType eventType, HomeController.RosterState state) {
				// NORMAL hides both items, LOADING shows only the progress item and NO_NETWORK
				// shows only the no-network item. Any other state leaves the items as they are,
				// but refreshFragments still runs.
				if (state.equals(HomeController.RosterState.NORMAL)) {
					mActionBarHelper.hideMenuItem(mNoNetworkMenu);
					mActionBarHelper.hideMenuItem(mLoadingMenu);
				}
				else if (state.equals(HomeController.RosterState.LOADING)) {
					mActionBarHelper.hideMenuItem(mNoNetworkMenu);
					mActionBarHelper.showMenuItem(mLoadingMenu);
				}
				else if (state.equals(HomeController.RosterState.NO_NETWORK)) {
					mActionBarHelper.hideMenuItem(mLoadingMenu);
					mActionBarHelper.showMenuItem(mNoNetworkMenu);
				}
				
				refreshFragments(state);
			}
		};
		
		UIEvent<HomeController.EventType, HomeController.RosterState> rosterStateChanged =
				new UIEvent<HomeController.EventType, HomeController.RosterState>(this, uiEventHandler);
		
		// Uses the controller created in onReady; the registration is dropped again in onStop.
		mController.registerView(rosterStateChanged);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mController.unregisterView();
	}
	
	 @Override
	 public boolean onSearchRequested() {
		 Intent intent = new Intent(this, SearchActivity.class);
		 startActivity(intent);
		 return true;
	 }
	
	/**
	 * Fragments in the view pager are reset to show no network error message.
	 */
	private void refreshFragments(HomeController.RosterState rosterState) {
		ConnectionState connectionState;
		// Only NO_NETWORK maps to NetworkDisconnected; LOADING and NORMAL both count as Connected.
		// The three casts below rely on the fragment order set in initViewPager.
		if (rosterState.equals(HomeController.RosterState.NO_NETWORK)) {
			connectionState = ConnectionState.NetworkDisconnected;
		}
		else {
			connectionState = ConnectionState.Connected;
		}
		((ActiveChatsTab) mFragments.get(0)).connectionStateChanged(connectionState);
		((FavouritesTab) mFragments.get(1)).connectionStateChanged(connectionState);			
		((OnlineTab) mFragments.get(2)).connectionStateChanged(connectionState);
	}
	
	/* Start of OnClick events of UI */
	public void goOnline(View view) {
		// Click handlers named from a layout must be public and take the clicked View, even when
		// they do not use it.
		mController.goOnline();
	}
	
	public void goToAccounts(View view) {
		startActivity(new Intent(this, AccountsActivity.class));
	}
	
	public void addAccount(View view) {
		startActivity(new Intent(this, AddAccountActivity.class));
	}
	
	public void addContact(View view) {
		startActivity(new Intent(this, AddContact.class));
	}
	/* End of OnClick events of UI */
}

package to.talk.jalebi.device.android.compatibility.actionbar;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import to.talk.R;
import to.talk.jalebi.device.ui.activities.BaseFragmentActivity;

/**
 * Fragment-based counterpart of ActivityWithActionBar, with tabs whose content is shown elsewhere
 * (a view pager).
 */
public abstract class FragmentsActivityWithActionBar extends BaseFragmentActivity {

	private ActionBarHelper mActionBarHelper;

	/**
	 * Set once the menu is made, so a restart hands it out again.
	 */
	private boolean mMenuReady = false;

	private final List<View> mTabViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mActionBarHelper = new ActionBarHelper(this);
		super.onCreate(savedInstanceState);
		// A finishing activity (application not ready) never ran onReady.
		if (!isFinishing()) {
			onActionBarCreated(mActionBarHelper);
		}
	}

	@Override
	public void onReady(Bundle savedState) {
	}

	public void onActionBarCreated(ActionBarHelper actionBarHelper) {
	}

	public void onActionBarMenuReady(ActionBarHelper actionBarHelper) {
	}

	protected ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	/**
	 * Subclasses fill the menu first and then call this.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// A menu made again (invalidated) is not handed out twice.
		if (!mMenuReady) {
			mMenuReady = true;
			onActionBarMenuReady(mActionBarHelper);
		}
		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mMenuReady) {
			onActionBarMenuReady(mActionBarHelper);
		}
	}

	/**
	 * A tab shown by tabView. Its own content is an empty view, since the pages live elsewhere.
	 */
	protected TabHost.TabSpec getTabSpec(TabHost tabHost, String tag, String title, View tabView) {
		tabView.setTag(tag);
		mTabViews.add(tabView);
		return tabHost.newTabSpec(tag).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(FragmentsActivityWithActionBar.this);
			}
		});
	}

	/**
	 * Marks the tab with the given tag as the active one.
	 */
	protected void updateTabUi(String tabId) {
		for (View tabView : mTabViews) {
			tabView.setBackgroundResource(tabView.getTag().equals(tabId) ? R.drawable.tab_active : R.drawable.tab_normal);
		}
	}
}

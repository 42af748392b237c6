package to.talk.jalebi.device.android.compatibility.actionbar;

import android.os.Bundle;
import android.view.Menu;

import to.talk.jalebi.device.ui.activities.BaseActivity;

/**
 * Activity with the platform action bar. Hooks in order: onReady, onActionBarCreated (still in
 * onCreate), then onActionBarMenuReady once the options menu is made and again on every restart.
 */
public abstract class ActivityWithActionBar extends BaseActivity {

	private ActionBarHelper mActionBarHelper;

	/**
	 * Set once the menu is made, so a restart hands it out again.
	 */
	private boolean mMenuReady = false;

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
}

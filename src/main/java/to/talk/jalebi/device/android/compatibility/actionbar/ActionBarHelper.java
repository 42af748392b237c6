package to.talk.jalebi.device.android.compatibility.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import to.talk.jalebi.device.ui.UiUtils;

/**
 * Passes calls on to the platform action bar of the activity. Without an action bar (a theme that
 * has none) the calls do nothing.
 */
public class ActionBarHelper {

	private final Activity mActivity;

	public ActionBarHelper(Activity activity) {
		mActivity = activity;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		}
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(showHome);
		}
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(showTitle);
		}
	}

	/**
	 * Replaces all display options with the given ActionBar.DISPLAY_* flags.
	 */
	public void setDisplayOptions(int options) {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(options);
		}
	}

	public void setCustomView(View view) {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(view);
		}
	}

	public void setTitle(CharSequence title) {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	/**
	 * A null item (the menu is not made yet) is ignored.
	 */
	public void showMenuItem(MenuItem item) {
		if (item != null) {
			item.setVisible(true);
		}
	}

	public void hideMenuItem(MenuItem item) {
		if (item != null) {
			item.setVisible(false);
		}
	}

	public void overrideToRobotoBoldFont(View view) {
		new UiUtils(mActivity).overrideFontToRobotoBold(view);
	}
}

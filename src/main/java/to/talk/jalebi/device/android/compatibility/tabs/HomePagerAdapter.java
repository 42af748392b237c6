/*
 * Backs a pager with a list of fragments: page n is element n of the list, and the page count is
 * the list size.
 */
package to.talk.jalebi.device.android.compatibility.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment of the given list, in list order.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

	private final List<Fragment> mFragments;

	public HomePagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
		super(fragmentManager);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside 0..size()-1 makes List.get throw.
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}

package to.talk.jalebi.device.android.compatibility.tabs;

import android.os.Bundle;

/**
 * A tab of the home screen. Only the tag is read; the fragment class and its arguments are given
 * to the pager separately.
 */
public class TabDetail {

	private final String mTag;

	public TabDetail(String tag, Class<?> fragmentClass, Bundle args) {
		mTag = tag;
	}

	public String getTag() {
		return mTag;
	}
}

/*
 * A Menu built on a plain list. add creates a MenuItemCompat that points back at this menu and
 * later uses its context to resolve title resources. Lookups scan the list in insertion order.
 * Group ids are dropped, so the group calls do nothing, and an item's order value does not change
 * its position.
 */
package to.talk.jalebi.device.android.compatibility.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain menu outside any window: a list of MenuItemCompat. Groups, sub menus and shortcuts are
 * not supported.
 */
public class MenuCompat implements Menu {

	private final Context mContext;
	private final List<MenuItem> mItems = new ArrayList<MenuItem>();

	public MenuCompat(Context context) {
		mContext = context;
	}

	/**
	 * Package-private so that MenuItemCompat.setTitle(int) can turn a string resource id into
	 * text.
	 */
	Context getContext() {
		return mContext;
	}

	@Override
	public MenuItem add(CharSequence title) {
		// The short add forms give every item id 0, so findItem(0) returns the first of them.
		return add(0, 0, 0, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return add(0, 0, 0, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		// groupId is not stored, and every item reports group 0.
		MenuItem item = new MenuItemCompat(this, itemId, order, title);
		mItems.add(item);
		return item;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		// The resource is resolved once, when the item is added.
		return add(groupId, itemId, order, mContext.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		return null;
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
			Intent intent, int flags, MenuItem[] outSpecificItems) {
		return 0;
	}

	@Override
	public void removeItem(int id) {
		// For an unknown id, findItem gives null, and removing null leaves the list unchanged
		// because it never holds nulls. Only the first item with that id is removed.
		mItems.remove(findItem(id));
	}

	@Override
	public void removeGroup(int groupId) {
	}

	@Override
	public void clear() {
		mItems.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
	}

	@Override
	public boolean hasVisibleItems() {
		// Returns true as soon as one item is visible; an empty menu gives false.
		for (MenuItem item : mItems) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		// With duplicate ids, the earliest added item wins.
		for (MenuItem item : mItems) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	public MenuItem getItem(int index) {
		// The index is the insertion position; outside 0..size()-1 the list throws
		// IndexOutOfBoundsException.
		return mItems.get(index);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}
}

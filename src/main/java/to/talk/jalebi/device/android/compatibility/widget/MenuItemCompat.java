/*
 * Keeps the few item properties a MenuCompat needs and accepts every other MenuItem call without
 * effect. Setters return this so chained calls still work, and getters give null, 0 or false. The
 * menu reference is kept only so that title resources can be resolved through its context.
 */
package to.talk.jalebi.device.android.compatibility.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A plain menu item of a MenuCompat: it keeps id, order, title, visibility and enabled state.
 * Icons, intents, shortcuts, checks and action views are not kept.
 */
public class MenuItemCompat implements MenuItem {

	private final MenuCompat mMenu;
	private final int mId;
	/**
	 * Returned by getOrder, but MenuCompat keeps its items in insertion order regardless.
	 */
	private final int mOrder;
	private CharSequence mTitle;
	/**
	 * New items start visible and enabled; MenuCompat.hasVisibleItems reads mVisible.
	 */
	private boolean mVisible = true;
	private boolean mEnabled = true;

	public MenuItemCompat(MenuCompat menu, int id, int order, CharSequence title) {
		mMenu = menu;
		mId = id;
		mOrder = order;
		mTitle = title;
	}

	@Override
	public int getItemId() {
		return mId;
	}

	@Override
	public int getGroupId() {
		// Matches MenuCompat, which drops group ids when items are added.
		return 0;
	}

	@Override
	public int getOrder() {
		return mOrder;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		mTitle = title;
		return this;
	}

	@Override
	public MenuItem setTitle(int title) {
		// The int is a string resource id, looked up through the owning menu's context.
		return setTitle(mMenu.getContext().getString(title));
	}

	@Override
	public CharSequence getTitle() {
		return mTitle;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title) {
		// The condensed title is not stored, so this call is ignored and getTitleCondensed returns
		// the full title.
		return this;
	}

	@Override
	public CharSequence getTitleCondensed() {
		return mTitle;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		return this;
	}

	@Override
	public MenuItem setIcon(int iconRes) {
		return this;
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		return this;
	}

	@Override
	public Intent getIntent() {
		return null;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar) {
		return this;
	}

	@Override
	public char getNumericShortcut() {
		// Shortcuts are never stored, so both shortcut getters return the char 0.
		return 0;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		return this;
	}

	@Override
	public char getAlphabeticShortcut() {
		return 0;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
		return this;
	}

	@Override
	public boolean isCheckable() {
		return false;
	}

	@Override
	public MenuItem setChecked(boolean checked) {
		return this;
	}

	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		// Read back by isVisible and by MenuCompat.hasVisibleItems; no view is updated.
		mVisible = visible;
		return this;
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public boolean hasSubMenu() {
		// False to match getSubMenu returning null and MenuCompat returning null from addSubMenu.
		return false;
	}

	@Override
	public SubMenu getSubMenu() {
		return null;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		// The listener is not stored.
		return this;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	@Override
	public void setShowAsAction(int actionEnum) {
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		return this;
	}

	@Override
	public MenuItem setActionView(View view) {
		return this;
	}

	@Override
	public MenuItem setActionView(int resId) {
		return this;
	}

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return this;
	}

	@Override
	public ActionProvider getActionProvider() {
		return null;
	}

	@Override
	public boolean expandActionView() {
		// No action view is kept, so there is nothing to expand or collapse, and these return
		// false.
		return false;
	}

	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return this;
	}
}

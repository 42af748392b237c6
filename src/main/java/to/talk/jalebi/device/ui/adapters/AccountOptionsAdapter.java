/*
 * Shows a list of string resource ids as text rows. setOptions swaps in a new list and tells the
 * attached view to redraw, and getView resolves each id through the context when the row is drawn.
 */
package to.talk.jalebi.device.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import to.talk.R;

/**
 * Account options as string resource ids. Each row (a TextView) shows the string of its id.
 */
public class AccountOptionsAdapter extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Starts empty, so the count is 0 before setOptions; setOptions keeps the given list itself,
	 * not a copy.
	 */
	private List<Integer> mOptions;

	public AccountOptionsAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mOptions = new ArrayList<Integer>();
	}

	public void setOptions(List<Integer> options) {
		mOptions = options;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mOptions.size();
	}

	@Override
	public Integer getItem(int position) {
		return mOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and the layout's root must be a TextView for both casts to
		// work.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) mInflater.inflate(R.layout.account_options_dialog_item, parent, false);
		}
		view.setText(mContext.getString(getItem(position)));
		return view;
	}
}

package to.talk.jalebi.externals.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import to.talk.R;

/**
 * A list with a header row that asks for a refresh when it is tapped or when the list is pulled
 * down past its top. While loading the header says so and further requests are ignored.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final TextView mHeader;
	private OnRefreshListener mOnRefreshListener;
	private boolean mEnabled = true;
	private boolean mLoading = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		int padding = Math.round(10 * getResources().getDisplayMetrics().density);
		mHeader.setPadding(padding, padding, padding, padding);
		mHeader.setText(R.string.pull_to_refresh_tap_label);
		mHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		// Not selectable, so the header is no list item.
		addHeaderView(mHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setLoading() {
		mLoading = true;
		mHeader.setText(R.string.pull_to_refresh_refreshing_label);
	}

	public void onRefreshComplete() {
		mLoading = false;
		mHeader.setText(R.string.pull_to_refresh_tap_label);
	}

	public void enablePullToRefresh() {
		if (!mEnabled) {
			mEnabled = true;
			addHeaderView(mHeader, null, false);
		}
	}

	public void disablePullToRefresh() {
		if (mEnabled) {
			mEnabled = false;
			removeHeaderView(mHeader);
		}
	}

	/**
	 * A drag past the top of the list comes here with a negative deltaY.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (isTouchEvent && deltaY < 0) {
			refresh();
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	private void refresh() {
		if (mEnabled && !mLoading && mOnRefreshListener != null) {
			setLoading();
			mOnRefreshListener.onRefresh();
		}
	}
}

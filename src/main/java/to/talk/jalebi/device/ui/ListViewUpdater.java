package to.talk.jalebi.device.ui;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

/**
 * Refresh a ListView only when the user is not scrolling it, so that the user experience is not
 * disturbed.
 */
public class ListViewUpdater<T> implements OnScrollListener {

	/** Scroll state of the ListView */
	private int mScrollState;

	/** Flag to indicate whether an update is required */
	private boolean mIsUpdateRequired;

	/** Handler to carry out the update action */
	private ListViewUpdateHandler<T> mUpdateHandler;

	/** Generic data which could be used by the update handler */
	private T mData;

	/**
	 * The update flag starts true, so the first change to idle runs the handler even if
	 * updateEvent was never called. The handler must then accept null data.
	 */
	public ListViewUpdater(ListView listView, ListViewUpdateHandler<T> updateHandler) {
		mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
		mIsUpdateRequired = true;
		// A ListView holds one scroll listener, so this replaces any listener set earlier.
		listView.setOnScrollListener(this);
		mUpdateHandler = updateHandler;
	}

	/**
	 * The data is kept and reused by later updateEvent() calls and deferred updates until
	 * replaced.
	 */
	public void updateEventWithData(T data) {
		mData = data;
		updateEvent();
	}

	public void updateEvent() {
		// If the user is not actively scrolling through the view,
		// request an update to the list view immediately. Else,
		// defer the update until scroll state changes.
		if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			mUpdateHandler.update(mData);
			mIsUpdateRequired = false;
		} else {
			// Update will take place later when scrolling is complete.
			mIsUpdateRequired = true;
		}
	}

	/**
	 * Once the user stops scrolling and the list is "settled", update the view if required.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		// Several update events during one scroll collapse into a single update here, using the
		// latest data.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mIsUpdateRequired) {
			mUpdateHandler.update(mData);
			mIsUpdateRequired = false;
		}
	}

	/** Not required, but must be implemented to make the compiler happy */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// do nothing
	}

	/**
	 * Drops only the pending deferred update. The next updateEvent() sets it again.
	 */
	public void cancel() {
		mIsUpdateRequired = false;
	}
}

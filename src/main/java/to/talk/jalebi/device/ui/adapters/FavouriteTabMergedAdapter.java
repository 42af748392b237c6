package to.talk.jalebi.device.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.Contact;

/**
 * Merger of the 2 Adapters - {@link OnlineContactsAdapter} and {@link RecentContactsAdapter}
 * Handles the addition and deletion of the following elements
 * 1. When there is no favourite
 * 2. If the favourite list is empty and then a favourite is added
 * 3. if favourite list becomes empty
 * 4. recent list is empty and then an entry is added
 * 5. entry is removed from recent list
 */
public class FavouriteTabMergedAdapter extends BaseAdapter {
    
    /**
     * The ordinals are used as the list view types. Each row kind is therefore recycled only into
     * a row of the same kind.
     */
    private static enum ViewType {
        FAVOURITE_CONTACT_ROW,
        RECENT_CONTACT,
        RECENT_LIST_HEADER,
        NO_FAVOURITE_VIEW
    }
    
    private final LayoutInflater mInflater;
    
    private OnlineContactsAdapter mFavouriteContactsAdapter;
    private RecentContactsAdapter mRecentContactsAdapter;
    
    /**
     * Set the favourite contacts for the list
     * This will set the new favourite contact to the adapter and notify changes
     */
    public void setFavouriteContacts(List<Contact> favouriteContacts) {
        mFavouriteContactsAdapter.setContacts(favouriteContacts);
        // The inner adapter notifies only its own observers. The list watches this adapter, so it
        // must be told here as well.
        notifyDataSetChanged();
    }
    
    /**
     * Sets the recents for the list
     * This will set the recents list to the adapter and then notify changes
     */
    public void setRecentContacts(List<Contact> recentContacts) {
        mRecentContactsAdapter.setContacts(recentContacts);
        // Recent rows sit after the favourites in the merged list, so this adapter must notify
        // too.
        notifyDataSetChanged();
    }
    
    public FavouriteTabMergedAdapter(Context context, OnlineContactsAdapter favouriteContactsAdapter,
            RecentContactsAdapter recentContactsAdapter) {
        mInflater = LayoutInflater.from(context);
        this.mFavouriteContactsAdapter = favouriteContactsAdapter;
        this.mRecentContactsAdapter = recentContactsAdapter;
    }
    
    // counts the extra "no favourites" row and recent list header
    @Override
    public int getCount() {
        // if the favourite contacts count is 0, show the text
        int favouriteContactsCount = mFavouriteContactsAdapter.getCount();
        int recentContactsCount = mRecentContactsAdapter.getCount();
        
        // The recent header is counted only when at least one recent exists.
        if (recentContactsCount > 0) {
            recentContactsCount += 1;
        }
        
        // The "no favourites" row appears only when there are recents, so two empty lists give 0
        // rows. Example: 0 favourites and 2 recents give 1 + 1 + 2 = 4 rows.
        if (favouriteContactsCount == 0 && recentContactsCount > 0) {
            favouriteContactsCount += 1;
        }
        
        return favouriteContactsCount + recentContactsCount;
    }
    
    @Override
    public Object getItem(int position) {
        ViewType viewType = getViewType(position);
        // The header and "no favourites" rows have no item, so they give null.
        Contact item = null;
        
        switch (viewType) {
            case FAVOURITE_CONTACT_ROW:
                // Favourites start at position 0, so the position needs no shift.
                item = mFavouriteContactsAdapter.getItem(position);
                break;
            
            case RECENT_CONTACT:
                item = mRecentContactsAdapter.getItem(position - getOffset());
                break;
        }
        
        return item;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // This must cover every ordinal returned by getItemViewType, and adding a constant updates
        // both.
        return ViewType.values().length;
    }
    
    @Override
    public int getItemViewType(int position) {
        return getViewType(position).ordinal();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewType viewType = getViewType(position);
        View result = null;
        
        switch (viewType) {
            case FAVOURITE_CONTACT_ROW:
                // get views from favourite contacts adapter and populate
                result = mFavouriteContactsAdapter.getView(position, convertView, parent);
                break;
            
            case RECENT_CONTACT:
                // get view from recent adapter
                result = mRecentContactsAdapter.getView(position - getOffset(), convertView, parent);
                break;
            
            case NO_FAVOURITE_VIEW:
                result = getNoFavouriteView(convertView, parent);
                break;
            
            case RECENT_LIST_HEADER:
                result = getRecentListHeader(convertView, parent);
                break;
        }
        
        return result;
    }
    
    @Override
    public boolean isEnabled(int position) {
        boolean enabled = true;
        ViewType viewType = getViewType(position);
        
        switch (viewType) {
            // The header and the "no favourites" row cannot be clicked.
            case NO_FAVOURITE_VIEW:
            case RECENT_LIST_HEADER:
                enabled = false;
                break;
        }
        return enabled;
    }
    
    private View getRecentListHeader(View convertView, ViewGroup parent) {
        View headerView = convertView;
        if (headerView == null) {
            // The text is set only when the view is inflated. A recycled convertView here is
            // always a header because of its view type.
            headerView = mInflater.inflate(R.layout.header, parent, false);
            TextView header = (TextView) headerView.findViewById(R.id.heading);
            header.setText(R.string.recent_chats);
        }
        
        return headerView;
    }
    
    private View getNoFavouriteView(View convertView, ViewGroup parent) {
        View noFavoriteView = convertView;
        if (noFavoriteView == null) {
            noFavoriteView = mInflater.inflate(R.layout.no_favourites_view, parent, false);
        }
        
        return noFavoriteView;
    }
    
    // calculate the type of the view to be displayed
    private ViewType getViewType(int position) {
        ViewType type;
        int favoriteContactsCount = mFavouriteContactsAdapter.getCount();
        
        // With F favourites, rows 0 to F-1 are favourites, or row 0 is "no favourites" when F is
        // 0. The header comes next, then the recents.
        if (favoriteContactsCount == 0 && position == 0) {
            type = ViewType.NO_FAVOURITE_VIEW;
        } else if (position < favoriteContactsCount) {
            type = ViewType.FAVOURITE_CONTACT_ROW;
        } else {
            // An empty favourite list still takes one row for the "no favourites" view, so the
            // header falls at position 1.
            if (favoriteContactsCount == 0)
                favoriteContactsCount = 1;
            
            if ((position - favoriteContactsCount) == 0) {
                type = ViewType.RECENT_LIST_HEADER;
            } else {
                type = ViewType.RECENT_CONTACT;
            }
        }
        
        return type;
    }
    
    /**
     * This is the position of the first recent row, which is subtracted to index the recent
     * adapter. Example: 3 favourites put the header at 3 and give offset 4, so position 4 maps to
     * recent 0. With 0 favourites the offset is 2.
     */
    private int getOffset() {
        int favoriteContactsCount = mFavouriteContactsAdapter.getCount();
        
        if (favoriteContactsCount == 0)
            favoriteContactsCount = 1;
        
        return favoriteContactsCount + 1;
    }
    
}

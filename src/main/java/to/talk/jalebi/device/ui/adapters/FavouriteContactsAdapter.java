/*
 * Lays out favourite contacts as a grid of square tiles inside a plain list, where each list row
 * is a horizontal LinearLayout of up to mColumnCount tiles. setContacts picks 2 or 3 columns from
 * the contact count and sizes the tiles from the screen width. getCount and getItem then slice the
 * contacts into rows of that width. getView reuses a row and adds or removes tiles to match its
 * contacts, then sizes them. It fills in name, presence and avatar and wires tap and long-press to
 * the listener. setContacts must run before rows are drawn, since the column count and tile size
 * are set only there.
 */
package to.talk.jalebi.device.ui.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.features.AvatarAndPresenceSetter;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.service.ServiceFactory;

public class FavouriteContactsAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private int mTileDimensionInPixels;
    private AvatarAndPresenceSetter mAvatarAndPresenceSetter;
    private int mColumnCount;
    private ContactOnClickListener<Contact> mListener;
    private List<Contact> mContacts;

    public FavouriteContactsAdapter(Context context, UiUtils uiUtils,
                                    ContactOnClickListener<Contact> listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mContacts = new ArrayList<>();
        mListener = listener;
        mAvatarAndPresenceSetter = new AvatarAndPresenceSetter(new ServiceFactory().getAddressBookService(), uiUtils);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getCount() {
        int count = mContacts.size();
        // Rows round up: 7 contacts in 3 columns give ceil(7/3) = 3 rows; before setContacts the
        // column count is 0, and 0.0/0 is NaN, which casts to 0 rows.
        return (int) Math.ceil((double) count / mColumnCount);
    }

    @Override
    public List<Contact> getItem(int position) {
        // Slices one row of contacts as a view onto the list; with 7 contacts and 3 columns,
        // position 2 gives start 6 and end min(9, 7) = 7, a single contact.
        int start = position * mColumnCount;
        int end = Math.min(mColumnCount + start, mContacts.size());
        return mContacts.subList(start, end);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout favouriteRow = (LinearLayout) convertView;
        if (favouriteRow == null) {
            favouriteRow = new LinearLayout(mContext);
        }
        List<Contact> contacts = getItem(position);
        // Tiles are added, sized and trimmed first so populateView finds exactly one child per
        // contact.
        createTilesAndSetDimension(favouriteRow, contacts.size());
        populateView(favouriteRow, contacts);
        return favouriteRow;
    }

    /**
     * Keeps the list by reference, recomputes column count and tile size from its size and
     * notifies the list.
     */
    public void setContacts(List<Contact> contacts) {
        mContacts = contacts;
        initColumnCountAndTileDimension();
        notifyDataSetChanged();
    }

    private void createTilesAndSetDimension(LinearLayout favouriteRow, int size) {
        // The row is as tall as one tile, keeping tiles square.
        favouriteRow.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mTileDimensionInPixels));
        for (int index = 0; index < size; index++) {
            View tile = getTileAt(index, favouriteRow);
            FavouriteHolder favouriteHolder = (FavouriteHolder) tile.getTag();
            tile.setLayoutParams(new LinearLayout.LayoutParams(mTileDimensionInPixels, mTileDimensionInPixels));
            RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) favouriteHolder.name.getLayoutParams();
            // Name strip and presence area each take a quarter of the tile; a 360 px tile gives 90
            // px.
            nameLayoutParams.height = mTileDimensionInPixels / 4;
            RelativeLayout.LayoutParams presenceLayoutParams = (RelativeLayout.LayoutParams) favouriteHolder.presence.getLayoutParams();
            presenceLayoutParams.height = mTileDimensionInPixels / 4;
        }

        // Extra tiles left in a recycled, fuller row are removed, so a last row with fewer
        // contacts shows only those.
        while (favouriteRow.getChildCount() > size) {
            favouriteRow.removeViewAt(favouriteRow.getChildCount() - 1);
        }
    }

    private View getTileAt(int index, ViewGroup parent) {
        View tile;
        // A tile is inflated only when the row lacks a child at this index; inflating against the
        // parent without attaching yields matching layout params before addView.
        if (parent.getChildCount() <= index) {
            tile = mInflater.inflate(R.layout.favourite_contact_item, parent, false);
            FavouriteHolder favouriteHolder = new FavouriteHolder();
            favouriteHolder.contactAvatar = (ImageView) tile.findViewById(R.id.avatar);
            favouriteHolder.name = (TextView) tile.findViewById(R.id.name);
            favouriteHolder.presence = tile.findViewById(R.id.presence);
            tile.setTag(favouriteHolder);
            parent.addView(tile);
        } else {
            tile = parent.getChildAt(index);
        }
        return tile;
    }

    private void populateView(LinearLayout favouriteRow, List<Contact> contacts) {
        for (int index = 0; index < contacts.size(); index++) {
            final Contact contact = contacts.get(index);
            final View contactTile = favouriteRow.getChildAt(index);
            FavouriteHolder favouriteHolder = (FavouriteHolder) contactTile.getTag();

            favouriteHolder.name.setText(contact.getName());
            mAvatarAndPresenceSetter.setPresence(favouriteHolder.presence, contact.getPresence());
            mAvatarAndPresenceSetter.setAvatar(favouriteHolder.contactAvatar, contact.getId());
            setListeners(contact, contactTile);
        }
    }

    private void setListeners(final Contact contact, final View contactTile) {
        contactTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(contactTile, contact);
            }
        });
        contactTile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.onItemLongClick(contactTile, contact);
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
    }

    private void initColumnCountAndTileDimension() {
        // More than four contacts give three columns, otherwise two; 5 contacts on a 1080 px wide
        // screen give 360 px tiles, 4 contacts give 540 px.
        mColumnCount = (mContacts.size() > 4) ? 3 : 2;

        //get tile dimensions
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        mTileDimensionInPixels = displayMetrics.widthPixels / mColumnCount;
    }

    private class FavouriteHolder {
        TextView name;
        ImageView contactAvatar;
        View presence;
    }
}

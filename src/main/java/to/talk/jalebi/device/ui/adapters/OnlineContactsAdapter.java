/*
 * Shows a list of contacts, one row per contact. setContacts replaces the backing list and
 * notifies observers; a null list becomes an empty one. getView inflates a row from getRowLayout,
 * or reuses the recycled row and its cached ViewHolder. It then fills the name, grey service icon,
 * status, presence and avatar, and binds the row and avatar clicks to the supplied listener for
 * that contact. Subclasses may override getRowLayout, but the layout must contain the name,
 * status, avatar, serviceType and presence ids that getView looks up.
 */
package to.talk.jalebi.device.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.features.AvatarAndPresenceSetter;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.service.ServiceFactory;

public class OnlineContactsAdapter extends BaseAdapter {
    
    // Onclick listener for a contact
    // interface implemented and plugged in by the user of the adapter
    private ContactOnClickListener<Contact> mClickListener;
    
    private final LayoutInflater mInflater;
    private final UiUtils mUiUtils;
    
    /**
     * Holds the very list passed to setContacts, not a copy, so remove also changes the caller's
     * list.
     */
    private List<Contact> mContacts;
    
    @SuppressWarnings("unused")
    private int mScrollState;
    
    /**
     * Built from the address book service of a new ServiceFactory; it fills status, presence and
     * avatar for every row.
     */
    private AvatarAndPresenceSetter mAvatarAndPresenceSetter;
    
    public OnlineContactsAdapter(Context context, UiUtils uiUtils,
            ContactOnClickListener<Contact> onClickListener) {
        mInflater = LayoutInflater.from(context);
        mContacts = new ArrayList<Contact>();
        mUiUtils = uiUtils;
        this.mAvatarAndPresenceSetter = new AvatarAndPresenceSetter(new ServiceFactory()
                .getAddressBookService(), mUiUtils);
        this.mClickListener = onClickListener;
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public int getCount() {
        return mContacts.size();
    }
    
    @Override
    public Contact getItem(int position) {
        return mContacts.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        
        // A non-null view was inflated here earlier, so its tag is always a ViewHolder and the
        // findViewById lookups run only once per row.
        if (view == null) {
            view = mInflater.inflate(getRowLayout(), parent, false);
            
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.status = (TextView) view.findViewById(R.id.status);
            holder.contactAvatar = (ImageView) view.findViewById(R.id.avatar);
            holder.serviceType = (ImageView) view.findViewById(R.id.serviceType);
            holder.presence = view.findViewById(R.id.presence);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        populateView(holder, mContacts.get(position));
        // Rebinding is needed because a recycled row still carries listeners that point at the
        // contact it showed before.
        setListeners(view, holder.contactAvatar, mContacts.get(position));
        
        return view;
    }
    
    protected int getRowLayout() {
        return R.layout.online_contact_item;
    }
    
    // listeners are set again on every getView call for the current contact
    private void setListeners(final View contactTile, final ImageView contactAvatar,
            final Contact contact) {
        contactTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onItemClick(contactTile, contact);
            }
        });
        
        contactAvatar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mClickListener.onAvatarClick(contactAvatar, contact);
            }
            
        });
        
    }
    
    private void populateView(ViewHolder holder, Contact contact) {
        Presence presence = contact.getPresence();
        // Each contact needs a presence with a relationship id, or these chained calls throw a
        // NullPointerException.
        ChatServiceType chatServiceType = presence.getRelationshipId().getChatServiceType();
        
        holder.serviceType.setImageResource(mUiUtils.getGrayDrawableForServiceType(chatServiceType));
        holder.name.setText(contact.getName());
        
        mAvatarAndPresenceSetter.setStatus(holder.status, presence);
        
        mAvatarAndPresenceSetter.setPresence(holder.presence, presence);
        
        mAvatarAndPresenceSetter.setAvatar(holder.contactAvatar, contact.getId());
    }
    
    public void setContacts(List<Contact> dataset) {
        // Mapping null to an empty list keeps getCount and getView working, with getCount
        // returning 0.
        mContacts = dataset == null ? new ArrayList<Contact>() : dataset;
        notifyDataSetChanged();
    }
    
    private class ViewHolder {
        TextView name;
        TextView status;
        ImageView contactAvatar;
        ImageView serviceType;
        View presence;
    }
    
    /**
     * No notifyDataSetChanged here, so the caller must notify after removing, or the list shows
     * stale rows.
     */
    public void remove(Contact entry) {
        mContacts.remove(entry);
    }
}

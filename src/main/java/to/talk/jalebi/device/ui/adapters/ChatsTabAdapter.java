/*
 * Shows one row per active chat with the contact's name, avatar, presence and service-type icon.
 * The row's subtext is the last message, or the contact's status when there is no message or it is
 * blank. The owner replaces the data with setActiveChatItems. getView recycles rows through a
 * ViewHolder and clears any highlighting left from an earlier row. It then adds a receipt icon for
 * outgoing messages, or bold blue styling for delivered incoming ones. Row taps and avatar taps go
 * to the ContactOnClickListener with that row's contact.
 */
package to.talk.jalebi.device.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.ActiveChatItem;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.features.AvatarAndPresenceSetter;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.service.ServiceFactory;

public class ChatsTabAdapter extends BaseAdapter {
    private Context mContext;
    private List<ActiveChatItem> mActiveChatItems;
    private LayoutInflater mInflater;
    private ContactOnClickListener<Contact> mClickListener;
    private final UiUtils mUiUtils;
    private AvatarAndPresenceSetter mAvatarAndPresenceSetter;

    public ChatsTabAdapter(Context context,
                           ContactOnClickListener<Contact> clickListener) {
        mContext = context;
        mClickListener = clickListener;
        mActiveChatItems = new ArrayList<>();
        mInflater = LayoutInflater.from(mContext);
        mUiUtils = new UiUtils(mContext);
        mAvatarAndPresenceSetter = new AvatarAndPresenceSetter(new ServiceFactory().getAddressBookService(), mUiUtils);

    }

    /**
     * Keeps the caller's list by reference rather than copying it, then redraws.
     */
    public void setActiveChatItems(List<ActiveChatItem> activeChatItems) {
        mActiveChatItems = activeChatItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mActiveChatItems.size();
    }

    @Override
    public ActiveChatItem getItem(int position) {
        return mActiveChatItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.online_contact_item, null, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.mLastMessageOrStatus = (TextView) convertView.findViewById(R.id.status);
            holder.mName = (TextView) convertView.findViewById(R.id.name);
            holder.mPresence = convertView.findViewById(R.id.presence);
            holder.mContactAvatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.mServiceType = (ImageView) convertView.findViewById(R.id.serviceType);
        }

        // Fresh and recycled rows both hold a ViewHolder, so everything below rebinds it to this
        // position.
        holder = (ViewHolder) convertView.getTag();
        ActiveChatItem activeChatItem = mActiveChatItems.get(position);
        Contact contact = activeChatItem.getContact();
        ChatMessage message = activeChatItem.getLastMessage();
        Presence presence = contact.getPresence();

        // Recycled rows may still carry bold text, blue colour, a receipt icon or drawable padding
        // from another chat, so these are cleared before styling.
        resetHighlighting(holder);

        // A missing message, or one that is empty after trimming, falls back to the contact's
        // presence status.
        if (message == null || message.getMessageText().trim().equals("")) {
            mAvatarAndPresenceSetter.setStatus(holder.mLastMessageOrStatus, presence);
            // show status
        } else {
            holder.mLastMessageOrStatus.setText(message.getMessageText());
            // The 6 px gap separates the text from a receipt icon setLastMessageResource may add;
            // resetHighlighting returns it to 0.
            holder.mLastMessageOrStatus.setCompoundDrawablePadding(6);
            setLastMessageResource(holder, message);
            // show last message
        }

        holder.mName.setText(contact.getName());
        mAvatarAndPresenceSetter.setPresence(holder.mPresence, presence);
        mAvatarAndPresenceSetter.setAvatar(holder.mContactAvatar, contact.getId());
        // The gray service icon comes from the chat service type of the presence's relationship.
        holder.mServiceType.setImageResource(mUiUtils.getGrayDrawableForServiceType(
                presence.getRelationshipId().getChatServiceType()));
        // Rebinding on every bind makes a recycled row and its avatar report the contact now
        // shown.
        setListeners(convertView, holder.mContactAvatar, contact);

        return convertView;
    }

    private void setListeners(final View contactTile, final ImageView contactAvatar, final Contact contact) {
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

    /**
     * Shows the receipt icon for outgoing messages and highlights incoming messages with a delivery receipt.
     */
    private void setLastMessageResource(ViewHolder holder, ChatMessage lastMessage) {
        if (lastMessage.getSender().equals(ChatMessage.Sender.ME)) {
            int resource = mUiUtils.getDrawableForOutgoingMessageReceiptForActiveChatsTab(lastMessage.getReceiptType());
            holder.mLastMessageOrStatus.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
        } else if (lastMessage.getReceiptType().equals(ReceiptType.DELIVERY)) {
            holder.mName.setTypeface(Typeface.DEFAULT_BOLD);
            holder.mLastMessageOrStatus.setTypeface(Typeface.DEFAULT_BOLD);
            holder.mLastMessageOrStatus.setTextColor(mContext.getResources().getColor(R.color.ics_blue));
        }
    }

    private void resetHighlighting(ViewHolder holder) {
        holder.mName.setTypeface(Typeface.DEFAULT);
        holder.mLastMessageOrStatus.setTypeface(Typeface.DEFAULT);
        holder.mLastMessageOrStatus.setTextColor(mContext.getResources().getColor(R.color.contact_item_subtext));
        holder.mLastMessageOrStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.mLastMessageOrStatus.setCompoundDrawablePadding(0);
    }

    private class ViewHolder {
        TextView mLastMessageOrStatus;
        TextView mName;
        View mPresence;
        ImageView mContactAvatar;
        ImageView mServiceType;
    }

}

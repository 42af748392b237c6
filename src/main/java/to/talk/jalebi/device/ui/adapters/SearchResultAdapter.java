/*
 * Shows search results in the same row layout as the online contacts list. Each row also colours
 * the matched part of its text. setContacts swaps in the results and notifies, and getView reuses
 * rows through a ViewHolder tag. populateView writes the title and subtext as spannable text, then
 * highlightText colours the range that each SearchResultString reports. Facebook results show an
 * empty status line instead of the subtext. Clicks on a row or its avatar go to the supplied
 * listener with that result.
 */
package to.talk.jalebi.device.ui.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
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
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.SearchResult;
import to.talk.jalebi.app.businessobjects.SearchResultString;
import to.talk.jalebi.app.features.AvatarAndPresenceSetter;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.service.ServiceFactory;

public class SearchResultAdapter extends BaseAdapter {
    
    private final LayoutInflater mInflater;
    private final UiUtils mUiUtils;
    /**
     * Created once from the ics_blue colour resource and reused for every highlighted range.
     */
    private final ForegroundColorSpan mForegroundColorSpan;
    
    private AvatarAndPresenceSetter mAvatarAndPresenceSetter;
    
    private List<SearchResult> mSearchResults;
    
    private ContactOnClickListener<SearchResult> mClickListener;
    
    public SearchResultAdapter(Context context, UiUtils uiUtils,
            ContactOnClickListener<SearchResult> onClickListener) {
        mInflater = LayoutInflater.from(context);
        mSearchResults = new ArrayList<SearchResult>();
        mUiUtils = uiUtils;
        mForegroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(
                R.color.ics_blue));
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
        return mSearchResults.size();
    }
    
    @Override
    public SearchResult getItem(int position) {
        return mSearchResults.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        
        if (view == null) {
            // Uses the same row layout and view ids as OnlineContactsAdapter's default row, so
            // both lists look alike.
            view = mInflater.inflate(R.layout.online_contact_item, parent, false);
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
        populateView(holder, mSearchResults.get(position));
        // Rebound on every call so a recycled row reports clicks for the result it now shows.
        setListeners(view, holder.contactAvatar, mSearchResults.get(position));
        return view;
    }
    
    private void setListeners(final View convertView, final ImageView contactAvatar,
            final SearchResult searchResult) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onItemClick(convertView, searchResult);
            }
        });
        
        contactAvatar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mClickListener.onAvatarClick(contactAvatar, searchResult);
            }
            
        });
        
    }
    
    private void populateView(ViewHolder holder, SearchResult searchResult) {
        Presence presence = searchResult.getPresence();
        ChatServiceType chatServiceType = presence.getRelationshipId().getChatServiceType();
        
        SearchResultString title = searchResult.getTitle();
        SearchResultString subtext = searchResult.getSubtext();
        
        holder.serviceType.setImageResource(mUiUtils.getGrayDrawableForServiceType(chatServiceType));
        // The SPANNABLE buffer type is required because highlightText casts getText() to Spannable
        // to add the colour span.
        holder.name.setText(title.getString(), TextView.BufferType.SPANNABLE);
        
        highlightText(holder.name, title);
        
        // Facebook results get a blank status; every other service shows the highlighted subtext.
        if (!searchResult.getPresence().getRelationshipId().getChatServiceType()
                .equals(ChatServiceType.fb)) {
            holder.status.setText(subtext.getString(), TextView.BufferType.SPANNABLE);
            highlightText(holder.status, subtext);
        } else {
            // Clearing the text is needed because a recycled row may still show the previous
            // result's subtext.
            holder.status.setText("");
        }
        
        // Unlike the contacts list, no status is set through the setter here; the status line
        // holds the subtext instead.
        mAvatarAndPresenceSetter.setPresence(holder.presence, presence);
        
        mAvatarAndPresenceSetter.setAvatar(holder.contactAvatar, searchResult.getId());
    }
    
    // colours the matched part of the text, which was set as spannable
    private void highlightText(TextView textView, SearchResultString searchResultString) {
        // Only non-empty ranges are coloured. For example, start 2 and end 5 colours characters 2
        // to 4, while start equal to end adds no span. With SPAN_INCLUSIVE_EXCLUSIVE, text
        // inserted at the start joins the coloured range but text inserted at the end does not.
        if (searchResultString.end() - searchResultString.start() > 0) {
            Spannable spannableString = (Spannable) textView.getText();
            spannableString.setSpan(mForegroundColorSpan, searchResultString.start(),
                    searchResultString.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }
    
    public void setContacts(List<SearchResult> dataset) {
        // A null dataset becomes an empty list, so getCount returns 0 and no rows are drawn.
        mSearchResults = dataset == null ? new ArrayList<SearchResult>() : dataset;
        notifyDataSetChanged();
    }
    
    private class ViewHolder {
        TextView name;
        TextView status;
        ImageView serviceType;
        ImageView contactAvatar;
        View presence;
    }
}

/*
 * Turns a chat's messages into rows for a conversation pane, putting a day header before each run
 * of messages that fall on the same day. setMessageList hands the messages to a background
 * AsyncTask. That task builds the row list and the emoticon markup, then on the UI thread swaps
 * the rows into mChatPaneItems, notifies the list and calls the supplied callback. getView draws
 * either a message bubble or a date header, chosen by each item's view type. Message rows are
 * styled by sender and receipt state and get linkified text and a time. A new setMessageList call
 * or cancelDataTask cancels a build that is still pending or running.
 */
package to.talk.jalebi.device.ui.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.utils.EmoticonsHelper;

public class ChatAdapter extends BaseAdapter {
    private static final String LOGTAG = "Talkto_" + ChatAdapter.class.getSimpleName();
    /**
     * Day-level pattern shared by the header rows and the background grouping step, so two
     * messages share a header exactly when they format to the same string under it.
     */
    private static final String dateFormat = "EEEE, dd MMMM";
    private static final String hourMinFormat = "HH:mm";

    /**
     * Rows shown by the list, mixing date and message items; replaced as a whole on the UI thread
     * when a background build finishes, never edited in place.
     */
    private List<ChatPaneItem> mChatPaneItems = new ArrayList<>();

    private Context mContext;
    private MessageClickListener mMessageClickListener;
    private LayoutInflater mInflater;
    private UiUtils mUtils;
    private EmoticonsHelper mEmoticonsHelper;
    private String mContactId;
    /**
     * Starts as a never-executed task with a no-op callback, so cancelDataTask and setMessageList
     * always have a task to query or cancel before any list is set.
     */
    private ProcessDataSetTask processDataSetTask = new ProcessDataSetTask(new ICallback<Void, Void>() {
        @Override
        public void success(Void v) {
        }

        @Override
        public void failure(Void v) {

        }
    });
    /**
     * Case-insensitive pattern for http and https addresses, applied after Linkify.ALL to link
     * URLs made of the listed characters.
     */
    private Pattern mCustomHTTPPattern = Pattern.compile("\\b(https?://)" + "[a-z0-9?./@&+-_=]+", Pattern.CASE_INSENSITIVE);


    public ChatAdapter(Context context, UiUtils utils, MessageClickListener messageClickListener, String contactId) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mUtils = utils;
        mEmoticonsHelper = new EmoticonsHelper();
        mMessageClickListener = messageClickListener;
        mContactId = contactId;
    }

    /**
     * Cancelling stops the pending build; a cancelled AsyncTask skips onPostExecute, so the shown
     * rows stay as they were and that build's callback is not called.
     */
    public void cancelDataTask() {
        processDataSetTask.cancel(true);
    }

    /**
     * A build still pending or running is cancelled first, so its older result cannot overwrite
     * the newer list once it finishes; its callback then never fires.
     */
    public void setMessageList(List<ChatMessage> messages, ICallback<Void, Void> onCompleteCallback) {
        if (Arrays.asList(AsyncTask.Status.RUNNING, AsyncTask.Status.PENDING).contains(processDataSetTask.getStatus())) {
            processDataSetTask.cancel(true);
        }
        // An AsyncTask instance can execute only once, so each request gets a fresh task.
        processDataSetTask = new ProcessDataSetTask(onCompleteCallback);
        processDataSetTask.execute(messages);

    }

    public int getCount() {
        return mChatPaneItems.size();
    }

    public ChatPaneItem getItem(int position) {
        return mChatPaneItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal serves as the view type, giving 0 for messages and 1 for date headers,
        // within the range getViewTypeCount reports.
        return getItem(position).viewType.ordinal();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        // ListView passes back only a convertView of the same view type, which is why the message
        // path can read a ViewHolder tag and the header path can find the date TextView.
        if (getItemViewType(position) == ViewType.message.ordinal()) {
            final ChatMessage message = (ChatMessage) getItem(position).object;
            view = getMessageView(message, convertView);
        } else if (getItemViewType(position) == ViewType.date.ordinal()) {
            Date date = (Date) getItem(position).object;
            view = getDateHeaderView(date, convertView);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Date headers are disabled so they cannot be tapped or selected; only message rows
        // respond.
        return getItemViewType(position) == ViewType.message.ordinal();
    }

    private View getMessageView(final ChatMessage message, View convertView) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.chat_pane_item, null, false);
            ViewHolder holder = new ViewHolder();
            convertView.setTag(holder);
            holder.mMessageText = (TextView) convertView.findViewById(R.id.message_text);
            holder.mTime = (TextView) convertView.findViewById(R.id.time);
            holder.mBubbleView = convertView.findViewById(R.id.bubble_view);
            holder.mDeliveryStatus = convertView.findViewById(R.id.deliveryStatus);
            holder.mSendingMessageProgressBar = convertView.findViewById(R.id.sending_message_progressbar);
            holder.mTapToRetry = convertView.findViewById(R.id.tap_to_retry);
        }

        // Fresh and recycled message views both carry a ViewHolder, so every field below is
        // rebound to the current message.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.mSimpleMessage = message.getMessageText();
        // Renders from the markup prepared in the background task rather than from the raw text.
        holder.mMessageText.setText(
                mEmoticonsHelper.getTextWithEmoticons(message.getMarkedUpString(), mContext));
        applyBubbleAndReceipts(message, convertView, holder);
        applyTime(message, holder);

        // Listeners are rebound on every bind so a recycled view reports its current message, not
        // the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatAdapter.this.mMessageClickListener.onClick(v, message);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        return convertView;
    }

    private View getDateHeaderView(Date date, View convertView) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.date_header, null, false);
            convertView.setTag(date);
        }
        TextView dateHeaderText = ((TextView) convertView.findViewById(R.id.date));
        dateHeaderText.setText(new SimpleDateFormat(dateFormat).format(date));
        return convertView;
    }

    private void applyBubbleAndReceipts(ChatMessage message, View convertView, ViewHolder holder) {
        // Pixels are dp times density, rounded by adding 0.5 before truncating; at density 2.0, 8
        // dp gives 16 px and 60 dp gives 120 px.
        float scale = mContext.getResources().getDisplayMetrics().density;
        int min_padding_in_dp = 8;
        int min_padding_in_px = (int) (min_padding_in_dp * scale + 0.5f);

        int max_padding_in_dp = 60;
        int max_padding_in_px = (int) (max_padding_in_dp * scale + 0.5f);

        // Incoming rows put the wide gap on the right and outgoing rows put it on the left, so the
        // two sides sit against opposite edges.
        if (isIncoming(message)) {
            convertView.setPadding(min_padding_in_px, min_padding_in_px, max_padding_in_px, min_padding_in_px);
            holder.mBubbleView.setBackgroundResource(R.drawable.chat_bubble_white_selector);
            holder.mDeliveryStatus.setVisibility(View.VISIBLE);
            holder.mSendingMessageProgressBar.setVisibility(View.GONE);
            holder.mDeliveryStatus.setVisibility(View.GONE);
            holder.mTapToRetry.setVisibility(View.GONE);
        } else {
            convertView.setPadding(max_padding_in_px, min_padding_in_px, min_padding_in_px, min_padding_in_px);
            // LOCAL shows the sending spinner, ERROR a red bubble with receipt icon and retry
            // hint, and any other receipt type a blue bubble with its receipt icon.
            if (message.getReceiptType().equals(ReceiptType.LOCAL)) {
                holder.mBubbleView.setBackgroundResource(R.drawable.chat_bubble_blue_selector);
                holder.mDeliveryStatus.setVisibility(View.GONE);
                holder.mSendingMessageProgressBar.setVisibility(View.VISIBLE);
                holder.mTapToRetry.setVisibility(View.GONE);
            } else if (message.getReceiptType().equals(ReceiptType.ERROR)) {
                holder.mBubbleView.setBackgroundResource(R.drawable.chat_bubble_red);
                holder.mDeliveryStatus.setVisibility(View.VISIBLE);
                holder.mSendingMessageProgressBar.setVisibility(View.GONE);
                holder.mDeliveryStatus.setBackgroundResource(mUtils.getDrawableForOutgoingMessageReceiptForChatPane(message.getReceiptType()));
                holder.mTapToRetry.setVisibility(View.VISIBLE);
            } else {
                holder.mBubbleView.setBackgroundResource(R.drawable.chat_bubble_blue_selector);
                holder.mDeliveryStatus.setVisibility(View.VISIBLE);
                holder.mSendingMessageProgressBar.setVisibility(View.GONE);
                holder.mDeliveryStatus.setBackgroundResource(mUtils.getDrawableForOutgoingMessageReceiptForChatPane(message.getReceiptType()));
                holder.mTapToRetry.setVisibility(View.GONE);
            }
        }

        // This runs after the text is set; the mask form clears existing URL spans, so it must
        // come before the pattern call or it would drop the custom links.
        Linkify.addLinks(holder.mMessageText, Linkify.ALL);
        Linkify.addLinks(holder.mMessageText, mCustomHTTPPattern, "http://");
    }

    private void applyTime(ChatMessage message, ViewHolder holder) {
        // A message without a sid shows the just-now string instead of a clock time.
        if (message.getSid() == null) {
            holder.mTime.setText(R.string.just_now);
        } else {
            holder.mTime.setText(new SimpleDateFormat(hourMinFormat).format(message.getTime()));
        }
    }

    private boolean isIncoming(ChatMessage message) {
        // Sender YOU marks a message as incoming; every other sender is laid out as outgoing.
        return message.getSender().equals(ChatMessage.Sender.YOU);
    }

    private enum ViewType {
        message, date
    }

    /**
     * Builds the row list off the UI thread; doInBackground reads only the first list passed to
     * execute.
     */
    private class ProcessDataSetTask extends AsyncTask<List<ChatMessage>, Void, List<ChatPaneItem>> {
        ICallback<Void, Void> mOnCompleteCallback;
        EmoticonsHelper mEmoticonsHelper = new EmoticonsHelper();

        ProcessDataSetTask(ICallback<Void, Void> onCompleteCallback) {
            mOnCompleteCallback = onCompleteCallback;
        }

        @Override
        protected List<ChatPaneItem> doInBackground(List<ChatMessage>... messageLists) {
            List<ChatPaneItem> temporaryList = new ArrayList<ChatPaneItem>();
            List<ChatMessage> messages = messageLists[0];
            // Starting from null guarantees the first message gets a header.
            String lastHeaderDate = null;
            for (ChatMessage message : messages) {
                // Only adjacent messages are compared: messages on days A, A, B give header,
                // message, message, header, message.
                String date = new SimpleDateFormat(dateFormat).format(message.getTime());
                if (!date.equals(lastHeaderDate)) {
                    lastHeaderDate = date;
                    ChatPaneItem item = new ChatPaneItem(ViewType.date, message.getTime());
                    temporaryList.add(item);
                }
                // The markup is stored on the message itself so getMessageView can read it later
                // on the UI thread.
                message.setMarkedUpString(mEmoticonsHelper.getMarkedUpString(message.getMessageText()));
                ChatPaneItem item = new ChatPaneItem(ViewType.message, message);
                temporaryList.add(item);
            }
            return temporaryList;
        }

        @Override
        protected void onPostExecute(List<ChatPaneItem> temporaryList) {
            // The finished list is copied and swapped in on the UI thread, so getCount and getItem
            // only ever see a complete list.
            mChatPaneItems = new ArrayList<>(temporaryList);
            notifyDataSetChanged();
            mOnCompleteCallback.success(null);
        }
    }


    public class ViewHolder {
        TextView mMessageText;
        TextView mTime;
        /**
         * Public so code holding the row's tag can read the message's plain text.
         */
        public String mSimpleMessage;
        View mBubbleView;
        View mSendingMessageProgressBar;
        View mDeliveryStatus;
        View mTapToRetry;
    }

    /**
     * One row: object holds a ChatMessage when viewType is message and a Date when it is date;
     * getView casts it by that pairing.
     */
    public class ChatPaneItem {
        public final ViewType viewType;
        public final Object object;

        private ChatPaneItem(ViewType viewType, Object object) {
            this.viewType = viewType;
            this.object = object;
        }
    }

}

/*
 * Maps presence, service, receipt and notification values to Android resource ids and display
 * strings, converts dp to pixels, and applies Roboto typefaces to view trees. The constructor
 * caches localized presence labels and the default avatar bitmap, and also loads both typefaces
 * into static fields, so the font overrides use whatever the most recently constructed instance
 * loaded. Switch lookups for values without a case return 0 rather than throwing.
 */
package to.talk.jalebi.device.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.ContactPresenceType;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.device.notification.AppNotifier;

public class UiUtils {

    /**
     * These ids are used as dialog ids in AccountSetup.onCreateDialog together with
     * UiFactory.BLOCK_FOR_SIGN_IN, so their values must not collide with it.
     */
    public static final int WAIT_FOR_SIGN_IN = 0;
    public static final int DUPLICATE_ACCOUNT_ADDED = 1;
    public static final int IN_PROGRESS = 2;

    /* The fonts to use */
    private static Typeface FONT_REGULAR;
    /**
     * Static and shared by all instances; null until initializeFonts runs, which every constructor
     * call does.
     */
    private static Typeface FONT_BOLD;

    /** The context */
    private Context mContext;

    /**
     * Only OFFLINE, AVAILABLE, BUSY and AWAY get labels, so any other presence type looks up null.
     */
    private Map<ContactPresenceType, String> mPresenceStringMap;
    private Bitmap mDefaultAvatar;

    public UiUtils(Context context) {
        mContext = context;
        mPresenceStringMap = new HashMap<ContactPresenceType, String>();
        mPresenceStringMap.put(ContactPresenceType.OFFLINE, context.getString(R.string.status_offline));
        mPresenceStringMap.put(ContactPresenceType.AVAILABLE, context.getString(R.string.status_available));
        mPresenceStringMap.put(ContactPresenceType.BUSY, context.getString(R.string.status_busy));
        mPresenceStringMap.put(ContactPresenceType.AWAY, context.getString(R.string.status_away));
        mDefaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
        initializeFonts(context);
    }

    public int dpToPx(int value) {
        // Scales by the screen density and rounds to the nearest pixel: at density 1.5, 10 dp
        // gives 15 px, and 3 dp gives 4.5, rounded to 5.
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }

    public String getStatusForContact(Presence contactPresence) {
        String customStatus = contactPresence.getStatus();
        // A null, empty or whitespace-only custom status falls back to the localized label for the
        // presence type.
        if (customStatus == null || customStatus.trim().equals("")) {
            return mPresenceStringMap.get(contactPresence.getPresenceType());
        }
        return customStatus;
    }

    public int getGrayDrawableForServiceType(ChatServiceType serviceType) {
        // Stays 0 for any service type without a case.
        int res = 0;

        switch (serviceType) {
            case pp:
                res = R.drawable.service_pingpong_grey;
                break;
            case gt:
                res = R.drawable.service_gtalk_grey;
                break;
            case fb:
                res = R.drawable.service_facebook_grey;
                break;
            case msn:
                res = R.drawable.service_windows_live_grey;
                break;
        }

        return res;
    }

    public int getColorForPresence(Presence contactPresence) {
        int color;

        // Each branch picks a color resource id, not a resolved color, so callers must resolve it
        // through Resources.
        ContactPresenceType presence = contactPresence.getPresenceType();
        switch (presence) {
            case AWAY:
                color = R.color.presence_away;
                break;
            case BUSY:
                color = R.color.presence_busy;
                break;
            case AVAILABLE:
                color = R.color.presence_available;
                break;
            case OFFLINE:
                color = R.color.presence_offline;
                break;
            default:
                color = R.color.presence_unknown;
                break;
        }
        return color;
    }

    public int getDrawableForServiceType(ChatServiceType serviceType) {
        // Unlike the gray variant, msn has no case here, so it yields 0.
        int res = 0;

        switch (serviceType) {
            case pp:
                res = R.drawable.service_pingpong;
                break;
            case gt:
                res = R.drawable.service_gtalk;
                break;
            case fb:
                res = R.drawable.service_facebook;
                break;
        }

        return res;
    }

    public int getDrawableForAvailabilityType(AccountPresenceType availabilityType) {
        // Starting at the offline shape means every type other than AVAILABLE and BUSY shows as
        // offline.
        int res = R.drawable.presence_offline_shape;

        switch (availabilityType) {
            case AVAILABLE:
                res = R.drawable.presence_available_shape;
                break;
            case BUSY:
                res = R.drawable.presence_busy_shape;
                break;
        }

        return res;
    }

    public int getDrawableForOutgoingMessageReceiptForChatPane(ReceiptType receiptType) {
        // ERROR maps to a shared error drawable; any other receipt type leaves 0.
        int drawable = 0;

        switch (receiptType) {
            case SERVER:
                drawable = R.drawable.message_status_outgoing_server_chatpane;
                break;
            case DELIVERY:
                drawable = R.drawable.message_status_outgoing_unread_chatpane;
                break;
            case READ:
                drawable = R.drawable.message_status_outgoing_read_chatpane;
                break;
            case ERROR:
                drawable = R.drawable.message_status_error;
                break;
        }

        return drawable;
    }

    public int getDrawableForOutgoingMessageReceiptForActiveChatsTab(ReceiptType receiptType) {
        // There is no ERROR case here, so an error receipt yields 0 in the active chats tab.
        int drawable = 0;

        switch (receiptType) {
            case SERVER:
                drawable = R.drawable.message_status_outgoing_server_roster;
                break;
            case DELIVERY:
                drawable = R.drawable.message_status_outgoing_unread_roster;
                break;
            case READ:
                drawable = R.drawable.message_status_outgoing_read_roster;
                break;
        }

        return drawable;
    }

    public int getIconForNotification(int identifier) {
        int iconResId = 0;

        // Only the message notification id has an icon; every other id yields 0.
        if (identifier == AppNotifier.MESSAGE_NOTIFICATION_ID) {
            iconResId = R.drawable.notification_message;
        }

        return iconResId;
    }

    /**
     * Gets the default bitmap to display for an avatar.
     * 
     * @return the default avatar bitmap
     */
    public Bitmap getDefaultDrawableForAvatar() {
        // The same instance decoded in the constructor is returned on every call.
        return mDefaultAvatar;
    }

    /**
     * Overwrites both static typefaces from the app's asset fonts; being static, it can run
     * without an instance.
     */
    public static void initializeFonts(final Context context) {
        //Set the custom font
        FONT_REGULAR = Typeface.createFromAsset(context.getAssets(), "font/roboto_regular.ttf");
        FONT_BOLD = Typeface.createFromAsset(context.getAssets(), "font/roboto_bold.ttf");
    }

    public void overrideFontToRobotoRegular(final View v) {
        overrideFont(v, FONT_REGULAR);
    }

    public void overrideFontToRobotoBold(final View v) {
        overrideFont(v, FONT_BOLD);
    }

    private static void overrideFont(final View v, final Typeface typeface) {
        // Walks groups depth-first; only leaf TextViews, including subclasses such as EditText and
        // Button, get the typeface, and other leaves are left alone.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                overrideFont(child, typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }

    public static int getTitleForAccountType(final ChatServiceType accountTypeId) {
        // The map is rebuilt on each call; msn has no entry, so get returns null and unboxing it
        // to the int return throws NullPointerException.
        Map<ChatServiceType, Integer> titleMapping = new HashMap<ChatServiceType, Integer>();
        titleMapping.put(ChatServiceType.gt, R.string.service_gtalk);
        titleMapping.put(ChatServiceType.fb, R.string.service_fb);
        titleMapping.put(ChatServiceType.pp, R.string.service_pingpong);
        return titleMapping.get(accountTypeId);
    }

}

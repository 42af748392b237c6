/*
 * Posts and cancels Android status-bar notifications through the system NotificationManager, and
 * builds the chat-message notification. generateMessageNotification gets the title, body and
 * ticker text from the content maker, adds an icon and a tap action that opens the chat, and posts
 * the result under the shared message id. A later message therefore replaces the earlier one, and
 * removeMessageNotification clears it. The tagged and untagged fire and remove pairs pass straight
 * to the manager, which treats the same id with and without a tag as different notifications.
 */
package to.talk.jalebi.device.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.device.ui.activities.ChatActivity;
import to.talk.jalebi.device.ui.activities.HomeActivity;

public class AppNotifier implements IAppNotifier {
    private Context mContext;
    private NotificationManager mNotificationManager;
    private INotificationContentMaker mContentMaker;
    private UiUtils mUiUtils;

    /**
     * Every message notification uses this one id, so posting again updates the shown notification
     * instead of adding a second one.
     */
    public static int MESSAGE_NOTIFICATION_ID = 1;

    public AppNotifier(Context context) {
        mContext = context;
        // Fetched once here; every fire and remove call goes through this manager.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wording is fixed to SimpleContentMaker, which shortens long message text.
        mContentMaker = new SimpleContentMaker();
        mUiUtils = new UiUtils(mContext);
    }

    @Override
    public void fireNotification(String tag, int notificationId, Notification notification) {
        mNotificationManager.notify(tag, notificationId, notification);
    }

    @Override
    public void fireNotification(int notificationId, Notification notification) {
        mNotificationManager.notify(notificationId, notification);
    }

    @Override
    public void removeNotification(int id) {
        mNotificationManager.cancel(id);
    }

    @Override
    public void removeNotification(String tag, int id) {
        mNotificationManager.cancel(tag, id);
    }

    @Override
    public void generateMessageNotification(ChatMessage message, AddressBookContact contact, String contactName, int numUnread, boolean alertUser, boolean playSound) {
        // make the notification content
        NotificationContent notificationContent = mContentMaker.makeNotificationContent(contactName, message, numUnread);

        // Tapping opens ChatActivity for contact.getId() (so contact must be non-null), with
        // HomeActivity on tab 0 beneath it for the back button. FLAG_CANCEL_CURRENT replaces the
        // earlier pending intent, so its extras always point at the latest contact. Auto-cancel
        // dismisses the notification on tap.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(mUiUtils.getIconForNotification(MESSAGE_NOTIFICATION_ID))
                .setContentTitle(notificationContent.getTitle())
                .setContentText(notificationContent.getBody())
                .setAutoCancel(true)
                .setContentIntent(TaskStackBuilder.from(mContext)
                        .addParentStack(HomeActivity.class)
                        .addNextIntent(new Intent(mContext, HomeActivity.class).putExtra(HomeActivity.SELECTED_TAB, 0))
                        .addNextIntent(new Intent(mContext, ChatActivity.class)
                                .putExtra("contact_id", contact.getId()))
                        .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));

        // should the ticker fire?
        if (alertUser) {
            // The ticker and sound are set only when alertUser is true; with alertUser false,
            // playSound has no effect and the notification updates silently.
            notificationBuilder.setTicker(notificationContent.getTickerText());

            // play a sound?
            if(playSound)
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }

        // Goes through the untagged overload, so removeMessageNotification must also cancel
        // without a tag to match it.
        fireNotification(MESSAGE_NOTIFICATION_ID, notificationBuilder.getNotification());
    }

    @Override
    public void removeMessageNotification() {
        // Cancels only the untagged notification with the shared message id.
        removeNotification(MESSAGE_NOTIFICATION_ID);
    }
}

/*
 * Contract for posting and cancelling notifications by id alone or by tag plus id, and for showing
 * or clearing the chat-message notification; AppNotifier implements it.
 */
package to.talk.jalebi.device.notification;

import android.app.Notification;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;

public interface IAppNotifier {
    void fireNotification(String tag, int notificationId, Notification notification);

    void fireNotification(int notificationId, Notification notification);

    void removeNotification(int id);

    void removeNotification(String tag, int id);

    void generateMessageNotification(ChatMessage message, AddressBookContact contact, String contactName, int numUnread, boolean alertUser, boolean playSound);

    void removeMessageNotification();
}

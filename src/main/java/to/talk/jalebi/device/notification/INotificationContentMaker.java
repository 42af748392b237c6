/*
 * Turns a contact name, chat message and unread count into notification text.
 */
package to.talk.jalebi.device.notification;

import to.talk.jalebi.app.businessobjects.ChatMessage;

public interface INotificationContentMaker {
    NotificationContent makeNotificationContent(String contactName, ChatMessage chatMessage, int numberOfUnreadMessages);
}

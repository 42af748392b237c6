/*
 * Builds notification text from the contact name as title and the message text as both body and
 * ticker, shortening the text when it is long.
 */
package to.talk.jalebi.device.notification;

import to.talk.jalebi.app.businessobjects.ChatMessage;

public class SimpleContentMaker implements INotificationContentMaker {
    @Override
    public NotificationContent makeNotificationContent(String contactName, ChatMessage message, int numberOfUnreadMessages) {
        String title = contactName;
        String body = trimIfLarge(message.getMessageText());
        String tickerText = body;
        return new NotificationContent(title, body, tickerText);
    }

    private String trimIfLarge(String text) {
        // Texts of 30 or more characters keep their first 30 characters plus "...", so a
        // 30-character text becomes 33; a 29-character text stays unchanged.
        if (text.length() >= 30)
            text = text.substring(0, 30) + "...";
        return text;
    }
}

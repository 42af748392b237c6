/*
 * Immutable holder for a notification's title, body and ticker text; the values are set once in
 * the constructor and returned unchanged, nulls included.
 */
package to.talk.jalebi.device.notification;

/**
 * Title, body and ticker text of a notification.
 */
public class NotificationContent {

	private final String mTitle;
	private final String mBody;
	private final String mTickerText;

	public NotificationContent(String title, String body, String tickerText) {
		mTitle = title;
		mBody = body;
		mTickerText = tickerText;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getBody() {
		return mBody;
	}

	public String getTickerText() {
		return mTickerText;
	}
}

/*
 * Maps Google show values to two presence types and back.
 */
package to.talk.jalebi.protocol;

public enum GooglePresenceType {
	DEFAULT, DND;

	/**
	 * Only "dnd" gives DND; "chat" and any other value give DEFAULT, and a null show throws
	 * NullPointerException.
	 */
	public static GooglePresenceType convertToGooglePresenceType(String show) {		
		return 
			show.equals("chat") ? DEFAULT :
			show.equals("dnd")  ? DND     :
			DEFAULT;
	}
	
	/**
	 * DEFAULT maps to "chat" and DND to "dnd"; a null argument throws NullPointerException.
	 */
	public static String convertFromGooglePresenceType(GooglePresenceType currentShow) {
		return
			currentShow.equals(DEFAULT)  ? "chat" :
			currentShow.equals(DND)      ? "dnd" :
			"chat";
	}	
}

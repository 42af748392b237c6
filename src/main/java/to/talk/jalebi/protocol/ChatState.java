package to.talk.jalebi.protocol;

import java.util.HashMap;
import java.util.Map;

public enum ChatState {
    ACTIVE, // The user is actively participating in the chat session
    COMPOSING, // The user is composing a message
    OTHER,
    STOPPED_COMPOSING;
    
    /**
     * Returns the chat state wire value. A null or unmapped state falls back to OTHER's value,
     * "inactive". For example, STOPPED_COMPOSING gives "paused".
     */
    public static String convert(ChatState toBeConverted) {
        Map<ChatState, String> map = new HashMap<ChatState, String>();
        map.put(ChatState.ACTIVE, "active");
        map.put(ChatState.COMPOSING, "composing");
        map.put(ChatState.OTHER, "inactive");
        map.put(ChatState.STOPPED_COMPOSING, "paused");
        String result = map.get(toBeConverted);
        if(result == null) {
        	result = map.get(ChatState.OTHER);
        }
        return result;
    }
}

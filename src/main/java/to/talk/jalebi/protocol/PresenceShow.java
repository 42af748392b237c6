/*
 * Enumerates contact show states and turns raw show strings into them.
 */
package to.talk.jalebi.protocol;

import java.util.HashMap;
import java.util.Map;

public enum PresenceShow {
    AVAILABLE, BUSY, AWAY, OFFLINE;


    /**
     * Only dnd and away have entries. convert therefore gives AVAILABLE for any other string, null
     * included, so xa becomes AVAILABLE and OFFLINE is never produced.
     */
    private static Map<String, PresenceShow> map = new HashMap<String, PresenceShow>() {{
        put("dnd", BUSY);
        put("away", AWAY);
    }};

    public static PresenceShow convert(String show) {

        PresenceShow presenceShow = map.get(show);

        if (presenceShow == null) {
            presenceShow = AVAILABLE;
        }

        return presenceShow;

    }
}

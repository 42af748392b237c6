/*
 * A string-to-string map built as a copy of the given attributes.
 */
package to.talk.jalebi.serverProxy.session;

import java.util.HashMap;
import java.util.Map;

public class SessionParams extends HashMap<String, String> {

	public SessionParams(Map<String, String> attrs) {
		super(attrs);
	}

}

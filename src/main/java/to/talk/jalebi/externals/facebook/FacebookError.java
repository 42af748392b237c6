/*
 * Checked Throwable subtype carrying only a message; catch blocks for Exception do not catch it.
 */
package to.talk.jalebi.externals.facebook;

public class FacebookError extends Throwable {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}

/*
 * Receives chat-pane events keyed by local contact id; every method has an empty body, so a
 * subclass overrides just the events it needs, as MessageNotificationFeature does with three of
 * them.
 */
package to.talk.jalebi.app.features;

public abstract class IChatFeatureListener {

    public void enteredChatPane(String localContactId) {

    }

    public void leftChatPane(String localContactId) {

    }

    public void exitedChatPane(String localContactId) {
    }

    public void chatPanePaused(String localContactId) {
    }

    public void chatPaneResumed(String localContactId) {
    }
}

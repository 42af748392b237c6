/*
 * Connects chat-list views to the active-chats feature. When the feature reports a refresh, or
 * when the tab resumes, the controller reads the current active chats once and pushes that same
 * list to every registered view. Views join with enterChatsTab and leave with leaveChatsTab.
 * Ending a chat and changing favourites are passed straight to the feature.
 */
package to.talk.jalebi.device.ui.controllers;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import to.talk.jalebi.app.businessobjects.ActiveChatItem;
import to.talk.jalebi.app.features.ActiveChatsFeature;
import to.talk.jalebi.app.features.FeatureFactory;

public class ChatsTabController {
    private ActiveChatsFeature mFeature;

    /**
     * The same listener instance is used by the constructor, enterChatsTab and leaveChatsTab, so
     * each add and remove on the feature refers to one object.
     */
    private ActiveChatsFeature.Listener mFeatureListener = new ActiveChatsFeature.Listener() {
        @Override
        public void activeChatsRefreshed() {
            refreshChatsTab();
        }
    };

    /**
     * A set, so adding the same view twice still delivers one refresh per change; copy-on-write, as
     * the feature notifies from other threads while views enter and leave on the UI thread.
     */
    private Set<IActiveChatControllerListener> mListeners = new CopyOnWriteArraySet<IActiveChatControllerListener>();

    public ChatsTabController() {
        FeatureFactory featureFactory = new FeatureFactory();
        mFeature = featureFactory.getActiveChatsFeature();
        mFeature.addListener(mFeatureListener);
    }

    public void enterChatsTab(IActiveChatControllerListener listener) {
        mListeners.add(listener);
        // Subscribes the shared feature listener again, because an earlier leaveChatsTab may have
        // removed it.
        mFeature.addListener(mFeatureListener);
    }

    public void chatsTabResumed() {
        refreshChatsTab();
    }

    public void leaveChatsTab(IActiveChatControllerListener listener) {
        mListeners.remove(listener);
        mFeature.removeListener(mFeatureListener);
    }

    public void endChat(String contactId) {
        mFeature.endChat(contactId);
    }

    public void addToFavourites(String contactId) {
        mFeature.addToFavourites(contactId);
    }

    public void removeFromFavourites(String contactId) {
        mFeature.removeFromFavourites(contactId);
    }

    /**
     * Fetches the chats once per refresh and hands the same list object to each view, so all views
     * see one snapshot.
     */
    private void refreshChatsTab() {
        List<ActiveChatItem> activeChatItems = mFeature.getAllActiveChats();

        for(IActiveChatControllerListener listener : mListeners) {
            listener.refreshList(activeChatItems);
        }
    }

    public interface IActiveChatControllerListener {
        void refreshList(List<ActiveChatItem> chatItems);
    }

}

/*
 * Links a chat screen for one contact to ChatFeature and that contact's conversation data view,
 * and passes changes on to registered IChatPaneControllerListeners. The constructor starts the
 * chat and gets the data view. enterChatPane subscribes to data-view and contact/account events,
 * chatPaneOnResume registers a listener and loads messages, chatPaneOnPause unregisters it,
 * leaveChatPane unsubscribes, and closeChatPane stops the chat. Message lists go out with a scroll
 * hint: stay in place, go to the bottom after loading, or go to the top after older history
 * arrives. Every event goes only to listeners currently in mListeners.
 */
package to.talk.jalebi.device.ui.controllers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.app.features.ChatFeature;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.service.IConversationDataViewListener;
import to.talk.jalebi.contracts.service.IReadableConversationView;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.utils.Utils;

public class ChatPaneController {

	/**
	 * Tag passed to Utils.logD for the history-request log lines.
	 */
	public final static String LOGTAG = "Talkto_" + ChatPaneController.class.getSimpleName();
	private String mContactId;
	private ChatFeature mFeature;
	/**
	 * Listeners are added in chatPaneOnResume and removed in chatPaneOnPause; because this is a
	 * set, a listener registered twice is notified only once.
	 */
	private Set<IChatPaneControllerListener> mListeners;

	/**
	 * Set once from startChat in the constructor, then read for messages, history availability and
	 * drafts for the rest of the controller's life.
	 */
	private IReadableConversationView mDataView;

	/**
	 * Scroll hint for refreshMessageList: top after older history is added, bottom after the first
	 * load, none for updates in place.
	 */
	public enum moveToPosition {
		top,
		bottom,
		none
	}

	private IConversationDataViewListener mDataViewListener = new IConversationDataViewListener() {

		@Override
		public void messageListDirty() {

			for (IChatPaneControllerListener listener : mListeners) {
				// A dirty notice sends the whole current list with scrollToEnd false and no
				// target, so the view refreshes without moving.
				listener.refreshMessageList(mDataView.getAllMessages(), false , moveToPosition.none);
            }
		}
	};

	/**
	 * Registered under this contact id in enterChatPane and removed by that same id in
	 * leaveChatPane; each callback simply forwards to every listener.
	 */
	private ChatFeature.IContactAndAccountStateListener mContactAndPresenceListener = new ChatFeature.IContactAndAccountStateListener() {

		@Override
		public void contactInfoUpdated() {
			for (IChatPaneControllerListener listener : mListeners) {
				listener.contactInfoUpdated();
			}
		}

		@Override
		public void contactPresenceUpdated() {
			for (IChatPaneControllerListener listener : mListeners) {
				listener.contactPresenceUpdated();
			}
		}

		@Override
		public void accountStateChanged(AccountState accountState) {
			for (IChatPaneControllerListener listener : mListeners) {
				listener.accountStateChanged(accountState);
			}
		}

	};

	/**
	 * Constructor for a chat with a contact
	 *
	 * @param contactId
	 *            the id of the contact we're chatting to
	 */
	public ChatPaneController(String contactId) {

		FeatureFactory factory = new FeatureFactory();
		mFeature = factory.getChatFeature();
		mListeners = new HashSet<IChatPaneControllerListener>();
		mContactId = contactId;

		// data view is populated
		mDataView = mFeature.startChat(contactId);
	}

	/**
	 * Call this when you enter the chat pane
	 */
	public void enterChatPane() {

		// These subscriptions stay active until leaveChatPane removes them, even while the pane is
		// paused.
		mDataView.addDataViewListener(mDataViewListener);
		mFeature.addContactAndAccountListener(mContactId, mContactAndPresenceListener);
	}

	/**
	 * Call this when the chat pane is trying to resume
	 *
	 */
	public void chatPaneOnResume(IChatPaneControllerListener chatPaneControllerListener) {
        // The listener is added before the load starts, so it receives setLoading and the loaded
        // list.
        mListeners.add(chatPaneControllerListener);
		checkForMinimumMessages();
		mFeature.chatPaneResumed(mContactId);
	}

	/**
	 * Marks every listener as loading, then asks the feature to fill the data view. Success or
	 * failure, listeners get the current messages scrolled to the bottom. On success,
	 * pull-to-refresh is disabled only when no older history is left; on failure, the spinner is
	 * hidden explicitly. The listener set is read when the callback fires, so a listener paused
	 * before then gets no result.
	 */
	private void checkForMinimumMessages() {

		for (IChatPaneControllerListener listener : mListeners) {
			listener.setLoading();
		}

		mFeature.getDataViewAndPopulate(mContactId, new ICallback<Void, Void>() {

			@Override
			public void success(Void result) {
				for (IChatPaneControllerListener listener : mListeners) {
					listener.refreshMessageList(mDataView.getAllMessages(), true , moveToPosition.bottom);
				}

				if (!mDataView.isHistoryAvailable()) {
					// no older history, so pull to refresh is disabled

					for (IChatPaneControllerListener listener : mListeners) {
						listener.disablePullToRefresh();
					}
				}
			}

			@Override
			public void failure(Void errorResult) {
				for (IChatPaneControllerListener listener : mListeners) {
					listener.refreshMessageList(mDataView.getAllMessages(), true , moveToPosition.bottom);
				}

				for (IChatPaneControllerListener listener : mListeners) {
					listener.hideLoadingSpinner();
				}

			}

		});
	}

	/**
	 * Should be called when the chat pane screen is being paused
	 *
	 * @param chatPaneControllerListener
	 */
	public void chatPaneOnPause(IChatPaneControllerListener chatPaneControllerListener) {
        // After removal this listener gets no more events, but data-view and contact events keep
        // arriving until leaveChatPane.
        mListeners.remove(chatPaneControllerListener);
		mFeature.chatPanePaused(mContactId);
	}

	/**
	 * Sends a message to the contact.
	 *
	 * @param message
	 *            the message you are going to send
	 */
	public void sendMessage(String message) {

		mFeature.sendMessage(mContactId, message);
	}

	public void readMessage(ChatMessage message) {

		// Only messages whose sender is YOU and whose receipt is not yet READ are passed to the
		// feature, so readAllMessages skips messages already read.
		if (message.getSender() == ChatMessage.Sender.YOU
				&& message.getReceiptType() != ReceiptType.READ) {
			mFeature.readMessage(mContactId, message);
		}
	}

	public void readAllMessages() {

		// Walks the list the data view returns at this moment and marks each unread message as
		// read.
		for (ChatMessage message : mDataView.getAllMessages()) {
			readMessage(message);
		}
	}

	public void deleteMessage(ChatMessage message) {
		mFeature.deleteMessage(mContactId, message);
	}

	/**
	 * Gets the display name of the contact.
	 */
	public String getDisplayName() {
		return mFeature.getDisplayName(mContactId);
	}

	/**
	 * Returns a presence object describing the connection state of the contact
	 */
	public Presence getPresence() {

		return mFeature.getPresence(mContactId);
	}

	public boolean isMoreHistoryAvailable() {
		return mDataView.isHistoryAvailable();
	}

	/**
	 * Call this when you leave the chat pane
	 */
	public void leaveChatPane() {
		// Removes the same two subscriptions that enterChatPane added; the data-view listener is
		// removed by instance and the contact listener by contact id.
		mFeature.leftChat(mContactId);
		mDataView.removeDataViewListener(mDataViewListener);
		mFeature.removeContactAndAccountListener(mContactId);
	}

	public void closeChatPane() {
		// Ends the chat that the constructor started; this is separate from leaveChatPane, which
		// only unsubscribes.
		mFeature.stopChat(mContactId);
	}

	public String getStatus() {
		return mFeature.getStatus(mContactId);
	}

	public AccountState getAccountState() {
		return mFeature.getAccountState(mContactId);
	}

	public void takeAccountOnline() {
		mFeature.takeAccountOnline(mContactId);
	}

    public String getDraft() {
        return mDataView.getDraft();
    }

    public void saveDraft(String draft) {
        // The draft is kept on the data view, so getDraft returns what was last saved here.
        mDataView.setDraft(draft);
    }

	public interface IChatPaneControllerListener {
		void refreshMessageList(List<ChatMessage> chatMessages, boolean scrollToEnd , moveToPosition targetPosition);

		void contactInfoUpdated();

		void contactPresenceUpdated();

		void accountStateChanged(AccountState state);

		void hideLoadingSpinner();

		void disablePullToRefresh();

		void setLoading();

		void historyFailed();
	}
	
	/**
	 * Asks the feature for older messages for this contact. On success, pull-to-refresh is
	 * disabled first if nothing older remains, then every listener gets the full list with a
	 * scroll to the top. On failure, each listener hides its spinner and is told the history
	 * request failed. The request is always logged, but the result is logged only when error
	 * reporting is enabled.
	 */
	public void askForHistory() {

		ICallback<Void, Void> callback = new ICallback<Void, Void>() {

			@Override
			public void success(Void result) {

				if (AppConfiguration.getConfig().errorReportingEnabled())
					Utils.logD(LOGTAG, "history success");

				List<ChatMessage> allMessages = mDataView.getAllMessages();

				if (!mDataView.isHistoryAvailable()) {
					for (IChatPaneControllerListener listener : mListeners) {
						listener.disablePullToRefresh();
					}
				}

				for (IChatPaneControllerListener listener : mListeners) {
					listener.refreshMessageList(allMessages, true, moveToPosition.top);
				}
			}

			@Override
			public void failure(Void result) {

				for (IChatPaneControllerListener listener : mListeners) {
					
					listener.hideLoadingSpinner();
					listener.historyFailed();
				}
				
				
				if (AppConfiguration.getConfig().errorReportingEnabled())
					Utils.logD(LOGTAG, "history failure");
				
			}
		};

		Utils.logD(LOGTAG, "asking for history");
		mFeature.requestHistoryUpdate(mContactId, callback);
	}
	
}

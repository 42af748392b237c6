package to.talk.jalebi.service;

import java.util.List;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.service.IHistoryService;
import to.talk.jalebi.contracts.service.IReadableMessageSource;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.protocol.ProtocolReceipt;
import to.talk.jalebi.utils.Utils;

/**
 * Turns message-source requests into history requests. A contact is asked for through its first
 * relationship, as the message store does.
 */
public class HistorySource implements IReadableMessageSource {
	private final IHistoryService mHistoryService;

	public HistorySource(IHistoryService historyService) {
		mHistoryService = historyService;
	}

	@Override
	public void requestUnread(Account account, ICallback<List<AddressBookContact>, Void> contactsCallback,
			ICallback<List<ProtocolReceipt>, Void> receiptsCallback) {
		mHistoryService.requestAllUnreadMessages(account.getCredentials().getId(),
				account.getCredentials().getChatServiceType(), contactsCallback, receiptsCallback);
	}

	/**
	 * Asks for up to count messages older than the message and up to cursorToUse newer than it (a
	 * null count asks for no older ones), by its sid, or by its time while it has no sid.
	 */
	@Override
	public void request(AddressBookContact contact, ChatMessage message, Integer count, Integer cursorToUse,
			ICallback<List<ChatMessage>, Void> callback) {
		RelationshipId id = message.getRelationship().getId();
		String accountId = Utils.makeAccountId(id.getMe(), id.getChatServiceType());
		Integer limit = count == null ? Integer.valueOf(0) : count;
		if (message.getSid() != null) {
			mHistoryService.requestBySid(id.getYou(), accountId, id.getChatServiceType(), message.getSid(), limit,
					cursorToUse, callback);
		} else {
			mHistoryService.requestByDate(id.getYou(), accountId, id.getChatServiceType(), message.getTime(), limit,
					cursorToUse, callback);
		}
	}

	@Override
	public void request(AddressBookContact contact, Integer count, ICallback<List<ChatMessage>, Void> callback) {
		RelationshipId id = contact.getRelationships().get(0).getId();
		mHistoryService.requestLatest(id.getYou(), Utils.makeAccountId(id.getMe(), id.getChatServiceType()),
				id.getChatServiceType(), count, callback);
	}
}

/*
 * Builds history queries against the configured history URL, fetches them with the async HTTP
 * client and turns each JSON message into a ChatMessage seen from the account's side. Each public
 * request first maps the account id to its jid; without one it fails at once on the caller's
 * thread and sends nothing. Every request goes through get, which unwraps the messages array.
 * requestMessages builds the query and converts the messages, while the unread request also
 * collects contacts and owed receipts.
 */
package to.talk.jalebi.service;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IHistoryService;
import to.talk.jalebi.contracts.utils.IAsyncHttpClient;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;
import to.talk.jalebi.protocol.ProtocolReceipt;
import to.talk.jalebi.utils.HttpFactory;
import to.talk.jalebi.utils.Utils;

/**
 * Reads history from the history server (GET messages and GET unread under historyUri(), see the
 * History API section of the README). contactId is the contact's bare jid and accountId the
 * account id (user~svc). Messages with a contact that is not in the address book are left out.
 * Callbacks run on the HTTP client's thread.
 */
public class HistoryService implements IHistoryService {
	private static final String LOGTAG = "Talkto_" + HistoryService.class.getSimpleName();
	/**
	 * Receipt values that toChatMessage maps to READ and DELIVERY; any other value is handled like
	 * no receipt when the type is chosen.
	 */
	private static final String RECEIPT_RECEIVED = "received";
	private static final String RECEIPT_READ = "read";

	private final IAccountService mAccountService;
	private final AddressBook mAddressBook;
	private final IAsyncHttpClient mHttpClient;

	public HistoryService(IAccountService accountService, AddressBook addressBook) {
		mAccountService = accountService;
		mAddressBook = addressBook;
		mHttpClient = new HttpFactory().getAsyncHttpClient();
	}

	@Override
	public void requestLatest(String contactId, String accountId, ChatServiceType channelType, Integer limit,
			ICallback<List<ChatMessage>, Void> callback) {
		// Sends no time, sid or offset: only account, contact and the optional limit.
		requestMessages(contactId, accountId, channelType, null, limit, null, callback);
	}

	@Override
	public void requestByDate(String contactId, String accountId, ChatServiceType channelType, Date date,
			Integer limit, Integer offset, ICallback<List<ChatMessage>, Void> callback) {
		// Sent as milliseconds since the epoch. A null date sends no time, so the request then
		// differs from requestLatest only by the offset.
		String anchor = date == null ? null : "&time=" + date.getTime();
		requestMessages(contactId, accountId, channelType, anchor, limit, offset, callback);
	}

	@Override
	public void requestBySid(String contactId, String accountId, ChatServiceType channelType, String sid,
			Integer limit, Integer offset, ICallback<List<ChatMessage>, Void> callback) {
		String anchor = sid == null ? null : "&sid=" + encode(sid);
		requestMessages(contactId, accountId, channelType, anchor, limit, offset, callback);
	}

	/**
	 * The contacts are those with unread messages, each once. The receipts are the delivery
	 * receipts still owed for unread messages the server has no receipt for yet.
	 */
	@Override
	public void requestAllUnreadMessages(String credentialId, final ChatServiceType channelType,
			final ICallback<List<AddressBookContact>, Void> contactsCallback,
			final ICallback<List<ProtocolReceipt>, Void> receiptsCallback) {
		final String me = getJid(credentialId);
		if (me == null) {
			// Both callbacks are told at once, before any request is made.
			contactsCallback.failure(null);
			receiptsCallback.failure(null);
			return;
		}
		get("unread?account=" + encode(credentialId), new ICallback<JSONArray, Void>() {
			@Override
			public void success(JSONArray messages) {
				List<AddressBookContact> contacts = new ArrayList<AddressBookContact>();
				List<ProtocolReceipt> receipts = new ArrayList<ProtocolReceipt>();
				try {
					for (int i = 0; i < messages.length(); i++) {
						JSONObject json = messages.getJSONObject(i);
						// A message with a contact outside the address book comes back null and
						// adds neither a contact nor a receipt.
						ChatMessage message = toChatMessage(json, me, channelType);
						if (message == null) {
							continue;
						}
						AddressBookContact contact = mAddressBook.getContact(message.getRelationship());
						// contains uses equals, so a contact with several unread messages is
						// listed once, at the position of its first message.
						if (!contacts.contains(contact)) {
							contacts.add(contact);
						}
						// The receipt goes from the account to the other side and is keyed by the
						// message's cid and sid. Both jids pass through Utils.makeTildaAwareJid
						// with the channel.
						if (getReceipt(json).length() == 0) {
							receipts.add(new ProtocolReceipt(ReceiptType.DELIVERY, message.getCid(),
									Utils.makeTildaAwareJid(me, channelType),
									Utils.makeTildaAwareJid(message.getYou(), channelType), message.getSid()));
						}
					}
				} catch (JSONException e) {
					// This calls the anonymous callback's own failure, so a bad entry fails both
					// callbacks and no partial lists are handed out.
					failure(null);
					return;
				}
				// Receipts are delivered before contacts.
				receiptsCallback.success(receipts);
				contactsCallback.success(contacts);
			}

			@Override
			public void failure(Void result) {
				contactsCallback.failure(null);
				receiptsCallback.failure(null);
			}
		});
	}

	private void requestMessages(String contactId, String accountId, final ChatServiceType channelType,
			String anchor, Integer limit, Integer offset, final ICallback<List<ChatMessage>, Void> callback) {
		final String me = getJid(accountId);
		if (me == null) {
			callback.failure(null);
			return;
		}
		// Example: accountId "a b@c", contactId "d", limit 20, no offset and a date of 1000 ms
		// give "messages?account=a+b%40c&contact=d&limit=20&time=1000". The anchor always comes
		// last.
		String query = "messages?account=" + encode(accountId) + "&contact=" + encode(contactId);
		if (limit != null) {
			query += "&limit=" + limit;
		}
		if (offset != null) {
			query += "&offset=" + offset;
		}
		if (anchor != null) {
			query += anchor;
		}
		get(query, new ICallback<JSONArray, Void>() {
			@Override
			public void success(JSONArray messages) {
				List<ChatMessage> result = new ArrayList<ChatMessage>();
				try {
					for (int i = 0; i < messages.length(); i++) {
						// Null results for unknown contacts are skipped, and the list keeps the
						// server's order.
						ChatMessage message = toChatMessage(messages.getJSONObject(i), me, channelType);
						if (message != null) {
							result.add(message);
						}
					}
				} catch (JSONException e) {
					// One malformed entry fails the whole request, and no partial list is
					// returned.
					callback.failure(null);
					return;
				}
				callback.success(result);
			}

			@Override
			public void failure(Void result) {
				callback.failure(null);
			}
		});
	}

	/**
	 * Hands on the "messages" array of a 200 answer; anything else is a failure.
	 */
	private void get(String query, final ICallback<JSONArray, Void> callback) {
		// historyUri() is prefixed as it stands, so it must end where the query path begins. Text
		// values are encoded, which keeps URI.create from rejecting them.
		final URI uri = URI.create(AppConfiguration.getConfig().historyUri() + query);
		mHttpClient.get(uri, new ICallback<ICustomHttpResponse, ICustomHttpResponse>() {
			@Override
			public void success(ICustomHttpResponse response) {
				JSONArray messages;
				try {
					// The body must be a JSON object holding a messages array; a body that is not
					// JSON, or lacks the array, is logged and reported as a failure.
					messages = new JSONObject(response.getResponseBody()).getJSONArray("messages");
				} catch (JSONException e) {
					Utils.logW(LOGTAG, "bad answer from " + uri);
					callback.failure(null);
					return;
				}
				callback.success(messages);
			}

			@Override
			public void failure(ICustomHttpResponse response) {
				// The status is logged only when the client passes a response.
				Utils.logW(LOGTAG, "request failed: " + uri + (response == null ? "" : " status " + response.getStatusCode()));
				callback.failure(null);
			}
		});
	}

	/**
	 * Null for a message with a contact that is not in the address book. The direction comes from
	 * comparing "from" with the account's jid; the receipt type follows the server's "receipt".
	 */
	private ChatMessage toChatMessage(JSONObject json, String me, ChatServiceType channelType) throws JSONException {
		String from = Utils.getJid(json.getString("from"));
		// When the account's jid equals from, the message was sent by this account, and the
		// contact is then taken from to.
		boolean sentByMe = me.equals(from);
		String you = sentByMe ? Utils.getJid(json.getString("to")) : from;
		// The relationship for the account jid, contact jid and channel must already exist in the
		// address book, or the message is dropped.
		Relationship relationship = mAddressBook.getRelationShip(RelationshipId.getInstance(me, you, channelType));
		if (relationship == null) {
			return null;
		}

		String receipt = getReceipt(json);
		ReceiptType type;
		// Example: "read" gives READ and "received" gives DELIVERY. With no receipt, an incoming
		// message gets DELIVERY and one this account sent gets SERVER.
		if (RECEIPT_READ.equals(receipt)) {
			type = ReceiptType.READ;
		} else if (RECEIPT_RECEIVED.equals(receipt) || !sentByMe) {
			type = ReceiptType.DELIVERY;
		} else {
			type = ReceiptType.SERVER;
		}
		// isNull is true for both a missing cid and a JSON null cid, so either becomes null. body,
		// sid and time (read as milliseconds since the epoch) are required, and a missing one
		// throws JSONException.
		String cid = json.isNull("cid") ? null : json.getString("cid");
		ChatMessage message = new ChatMessage(relationship, json.getString("body"), cid, json.getString("sid"),
				new Date(json.getLong("time")), type);
		message.setSender(sentByMe ? ChatMessage.Sender.ME : ChatMessage.Sender.YOU);
		return message;
	}

	/**
	 * Empty when the message has no receipt yet.
	 */
	private static String getReceipt(JSONObject json) {
		// isNull covers both a missing key and JSON null, and optString turns a present non-string
		// value into its text.
		return json.isNull("receipt") ? "" : json.optString("receipt");
	}

	/**
	 * The account's bare jid, or null when there is no such account.
	 */
	private String getJid(String accountId) {
		Account account = mAccountService.getAccountById(accountId);
		// The username of the account's credentials serves as its jid.
		return account == null ? null : account.getCredentials().getUsername();
	}

	private static String encode(String value) {
		// Encodes as UTF-8 form data, so "a b@c" becomes "a+b%40c".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}

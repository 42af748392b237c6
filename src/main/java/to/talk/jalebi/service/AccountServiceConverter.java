/*
 * Translates account data between the app's business objects and the chat protocol's objects.
 * Credentials become a bare id of the form username, tilde, service type, paired with the
 * password. The reverse path splits that id with Utils helpers and rebuilds the enum. Presence
 * types map to and from the strings "dnd", "chat" and "invisible". No state is kept between calls;
 * both lookup maps are rebuilt on every call.
 */
package to.talk.jalebi.service;

import java.util.HashMap;
import java.util.Map;

import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.AccountPresence;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.protocol.Credential;
import to.talk.jalebi.protocol.ProtocolAccountPresence;
import to.talk.jalebi.utils.Utils;

public class AccountServiceConverter implements IAccountServiceConverter {

	@Override
	public Credential convertFromAccountCredentials(
			AccountCredentials accountCredentials) {
		String username = accountCredentials.getUsername();
		// The id is the username, a tilde, then the service type's string form, the same layout
		// convertToChannel builds.
		String bareJid = username + "~" + accountCredentials.getChatServiceType();
		return new Credential(bareJid, accountCredentials.getPassword());
	}

	@Override
	public AccountCredentials convertToAccountCredentials(
			Credential credential) {
		String bareJid = credential.getBareJid();
		String username = Utils.getJid(bareJid);
		String password = credential.getPassword();
		String type = Utils.extractServiceType(bareJid);
		// valueOf throws IllegalArgumentException unless the extracted text is exactly an enum
		// constant name, so the reverse conversion depends on ids written in that form.
		ChatServiceType serviceType = ChatServiceType.valueOf(type);
		AccountCredentials accountCredentials = new AccountCredentials(username,
				password, serviceType);
		setToken(credential, accountCredentials);
		return accountCredentials;
	}

	private void setToken(Credential credential,
			AccountCredentials accountCredentials) {
		String token = credential.getToken();
		// The token is copied only when the protocol credential has one, so a null token leaves
		// the new credentials at whatever default AccountCredentials gives.
		if (token != null) {
			accountCredentials.setToken(token);
		}
	}

	@Override
	public ProtocolAccountPresence convertToProtocolAccountPresence(
			AccountPresence accountPresence) {
		// Only BUSY, AVAILABLE and INVISIBLE have entries, so any other presence type yields a
		// null type string.
		String type = convert(accountPresence.getType());
		String status = accountPresence.getStatusMessage();
		return new ProtocolAccountPresence(type, status);
	}

	@Override
	public String convertToChannel(String username,
			ChatServiceType chatServiceType) {
		return username + "~" + chatServiceType;
	}

	@Override
	public AccountPresence convertFromProtocolAccountPresence(
			ProtocolAccountPresence sharedPresence) {
		// Any show string other than the three mapped ones yields a null presence type.
		AccountPresenceType presenceType = convertToType(sharedPresence
				.getType());
		String status = sharedPresence.getStatus();
		return new AccountPresence(presenceType, status);
	}

	private String convert(AccountPresenceType type) {
		Map<AccountPresenceType, String> presenceConverterMap =
				new HashMap<AccountPresenceType, String>();

		presenceConverterMap.put(AccountPresenceType.BUSY, "dnd");
		presenceConverterMap.put(AccountPresenceType.AVAILABLE, "chat");
		presenceConverterMap.put(AccountPresenceType.INVISIBLE, "invisible");

		// The map is built fresh on each call, so lookups share nothing and need no locking.
		return presenceConverterMap.get(type);
	}

	private AccountPresenceType convertToType(String show) {
		Map<String, AccountPresenceType> typeConverterMap =
				new HashMap<String, AccountPresenceType>();

		typeConverterMap.put("dnd", AccountPresenceType.BUSY);
		typeConverterMap.put("chat", AccountPresenceType.AVAILABLE);
		typeConverterMap.put("invisible", AccountPresenceType.INVISIBLE);

		return typeConverterMap.get(show);
	}
}

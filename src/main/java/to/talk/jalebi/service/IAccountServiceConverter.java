/*
 * Declares conversions between the app's account business objects and the protocol layer's types:
 * credentials both ways, account presence both ways, plus building a channel string.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.AccountPresence;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.protocol.Credential;
import to.talk.jalebi.protocol.ProtocolAccountPresence;

public interface IAccountServiceConverter {

	Credential convertFromAccountCredentials(AccountCredentials accountCredentials);

	AccountCredentials convertToAccountCredentials(Credential credential);

	ProtocolAccountPresence convertToProtocolAccountPresence(AccountPresence accountPresence);

	/**
	 * Builds a channel string from a username together with its chat service type.
	 */
	String convertToChannel(String username, ChatServiceType chatServiceType);

	AccountPresence convertFromProtocolAccountPresence(ProtocolAccountPresence sharedPresence);
}

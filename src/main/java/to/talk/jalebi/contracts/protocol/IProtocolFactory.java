package to.talk.jalebi.contracts.protocol;

import to.talk.jalebi.contracts.serverProxy.IServerClient;

/**
 *  Instantiates a chat protocol client using an IServerClient. 
 */
public interface IProtocolFactory {

	/**
	 * The returned protocol talks to the server through the client passed in.
	 */
	IChatProtocol getChatProtocol(IServerClient client);
	
}

/*
 * vCard callbacks tagged with the account channel, as in IChatProtocol.requestVCard: one gives a
 * jid's hash, the other the full VCard.
 */
package to.talk.jalebi.contracts.protocol.listenersForService;

import to.talk.jalebi.protocol.VCard;

public interface IVCardListener {

    public void vCardHashReceived(String channel, String jid, String vCardHash);

    public void vCardReceived(String channel, VCard vCard);

}

package to.talk.jalebi.contracts.protocol.listenersForService;

import to.talk.jalebi.protocol.VCard;

public interface IVCardListener {

    /**
     * Hashes are delivered separately from the full VCard in vCardReceived.
     */
    public void vCardHashReceived(String userId, String vCardHash, String photoHash);

    public void vCardReceived(String userId, VCard vCard);

}

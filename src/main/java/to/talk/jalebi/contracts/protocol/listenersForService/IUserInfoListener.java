/*
 * One callback that delivers a VCard holding extra user details.
 */
package to.talk.jalebi.contracts.protocol.listenersForService;

import to.talk.jalebi.protocol.VCard;

public interface IUserInfoListener {

    public void additionalUserInfoReceived(VCard vCard);
}

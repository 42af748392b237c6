/*
 * Callback for one connection attempt: success delivers the feature packets and failure delivers
 * the error packets.
 */
package to.talk.jalebi.contracts.serverProxy;

import java.util.List;

public interface IConnectionListener
{
    public void onConnected(List<IPacket> featureList);

    public void onConnectionFailure(List<IPacket> errorList);
}

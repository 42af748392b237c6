/*
 * Single callback interface for anything that tracks NetworkState changes.
 */
package to.talk.jalebi.contracts.device;

import to.talk.jalebi.app.businessobjects.NetworkState;

public interface NetworkListener {

    public void networkStateChanged(NetworkState state);

}

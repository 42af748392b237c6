/*
 * Logs every incoming packet as XML under a tag that names its channel, when logging is enabled in
 * the app configuration. As an outgoing interceptor, it returns each outgoing packet unchanged.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.protocol.IPacketInterceptor;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.XMLUtils;
import to.talk.jalebi.utils.Utils;

public class ProtocolPacketLogger implements IProtocolPacketListener, IPacketInterceptor {

    boolean mLoggingEnabled;

    public ProtocolPacketLogger() {
        // The flag is read once when the logger is built, so later configuration changes do not
        // affect an existing logger.
        mLoggingEnabled = AppConfiguration.getConfig().loggingEnabled();
    }

    @Override
    public void onNewIncomingPacket(String channel, IPacket newPacket) {
        if (mLoggingEnabled) {
            // Packets are serialised to XML only when logging is on, so that cost is skipped
            // otherwise.
            Utils.logV("TALKTO_Protocol_" + channel, XMLUtils.toXML(newPacket));
        }
    }

    @Override
    public OutgoingPacket onNewOutgoingPacket(OutgoingPacket packet){
        // The same packet object is returned, without logging it or changing it.
        return packet;
    }
}

/*
 * Packet waiting to be sent, with a flag saying whether it needs an immediate ack and a flag that
 * cancels retries. Subclasses supply onSent and onError to receive the result.
 */
package to.talk.jalebi.contracts.serverProxy;

public abstract class OutgoingPacket
{
    /**
     * Starts false; cancelRetrial sets it, and nothing here clears it again.
     */
    private boolean mRetrialCancelled;

    private boolean mRequiresImmediateAck;

    private IPacket mPacket;

    public OutgoingPacket(IPacket packet, boolean requiresImmediateAck)
    {
        mPacket = packet;
        mRequiresImmediateAck = requiresImmediateAck;
    }

    public boolean requiresImmediateAck()
    {
        return mRequiresImmediateAck;
    }

    public IPacket getPacket()
    {
        return mPacket;
    }

    public void cancelRetrial()
    {
        mRetrialCancelled = true;
    }

    public boolean retrialCancelled()
    {
        return mRetrialCancelled;
    }

    abstract public void onSent();

    abstract public void onError();
}

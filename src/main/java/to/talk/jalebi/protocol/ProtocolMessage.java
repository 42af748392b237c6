/*
 * Holds one chat message for the protocol layer: the sender full JID, recipient, text, cid and
 * sid, time, type, direction, and a reflected flag. Fields are set only in the constructors and
 * read through getters. PacketMaker reads the recipient, cid and text to build an outgoing chat
 * stanza.
 */
package to.talk.jalebi.protocol;

import java.util.Date;

import to.talk.jalebi.contracts.protocol.MessageDirection;

public class ProtocolMessage {

    private String mFrom;
    private String mTo;
    private String mText;
    /**
     * The cid is the id PacketMaker puts on an outgoing chat stanza. The sid is stored beside it
     * and returned unchanged.
     */
    private String mCid;
    private String mSid;
    private MessageType mType;
    private MessageDirection mDirection;
    private Date mTime;
    private boolean mReflected;

    public ProtocolMessage(String fromFullJid, String to, String message, String cid, String sid, boolean reflectedMessage, Date time, MessageType type, MessageDirection direction) {

        mFrom = fromFullJid;
        mTo = to;
        mText = message;
        mCid = cid;
        mSid = sid;
        mType = type;
        mDirection = direction;
        mTime = time;
        mReflected = reflectedMessage;
    }

    /**
     * Same as the full constructor but without a direction argument, so getDirection returns null
     * for messages built this way.
     */
    public ProtocolMessage(String fromFullJid, String to, String message, String cid, String sid, boolean reflectedMessage, Date time, MessageType type) {
        mFrom = fromFullJid;
        mTo = to;
        mText = message;
        mCid = cid;
        mSid = sid;
        mType = type;
        mTime = time;
        mReflected = reflectedMessage;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getSid() {
        return mSid;
    }

    public String getCid() {
        return mCid;
    }

    public String getText() {
        return mText;
    }

    public Date getTime() {
        return mTime;
    }

    public MessageType getType() {
        return mType;
    }

    public boolean isReflected() {
        return mReflected;
    }

    public MessageDirection getDirection() {
        return mDirection;
    }
}

/*
 * Carries one receipt: its ReceiptType, the acknowledged message's id, the sender, the recipient
 * and the sid.
 */
package to.talk.jalebi.protocol;

import to.talk.jalebi.contracts.protocol.ReceiptType;

public class ProtocolReceipt {
    private ReceiptType mType;
    private String mId;
    private String mFrom;
    private String mTo;
    private String mSid;

    public ProtocolReceipt(ReceiptType type, String id, String from, String to, String sid) {
        mType = type;
        mId = id;
        mFrom = from;
        mTo = to;
        mSid = sid;
    }

    public ReceiptType getType() {
        return mType;
    }

    /**
     * Returns mId under the name cid. PacketMaker writes it as the receipt child's id beside the
     * sid and addresses the stanza to getTo.
     */
    public String getCid() {
        return mId;
    }

    public String getSid() {
        return mSid;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }
}

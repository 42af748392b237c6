/*
 * Lists optional server features. Each constant's description is the exact element name
 * PacketMaker writes into the boost packet's features element.
 */
package to.talk.jalebi.protocol;

public enum  ProtocolFeatures {
    ENABLE_VCARD_ROSTER_PUSH_TO_MRS("enable-vcard-roster-push-to-mrs"),
    ENABLE_GTALK_O_AUTH("enable-gtalk-o-auth"),
    DISABLE_TILDA("disable-tilda");

    private String mDescription;

    ProtocolFeatures(String description){
        mDescription = description;
    }
    public String getDescription(){
        return mDescription;
    }
}

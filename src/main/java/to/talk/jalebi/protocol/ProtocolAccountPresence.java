/*
 * Holds the user's own presence as a raw type string plus a status message, which PacketMaker
 * reads when it builds presence stanzas.
 */
package to.talk.jalebi.protocol;

public class ProtocolAccountPresence {
    private  String mStatus;
    private String mType;


    /**
     * With the defaults of type chat and an empty status, PacketMaker sends show chat and an empty
     * status element.
     */
    public ProtocolAccountPresence(){
        mStatus ="";
        mType= "chat";
    }

    public ProtocolAccountPresence(String type, String status){

        mStatus = status;
        mType = type;
    }
    public String getType(){
        return mType;
    }

    public String getStatus() {

        return mStatus;
    }
}

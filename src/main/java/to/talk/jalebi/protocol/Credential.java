/*
 * Holds a bare JID, password and token for one account and builds the encoded authentication
 * string from them. The token can be replaced after construction, and every later auth string uses
 * the new value.
 */
package to.talk.jalebi.protocol;

import to.talk.jalebi.utils.EncodingUtils;
import to.talk.jalebi.utils.Utils;

public class Credential {

    private String mPassword;
    private String mBareJid;
    private String mToken = "arbit";

    public Credential(String bareJid, String password) {
        mBareJid = bareJid;
        mPassword = password;
    }

    public String getBareJid() {
        return mBareJid;
    }

    /**
     * Joins the username taken from the bare JID, the password and the token, each preceded by a
     * NUL character, then encodes the bytes, which are taken in the platform default charset.
     */
    public String getAuthString() {

        String username = Utils.extractUsernameFromBareJid(mBareJid);
        String pwAuthString = "\0" + username + "\0" + mPassword + "\0" + mToken;
        return EncodingUtils.encodeBytes(pwAuthString.getBytes(), 8);
    }

    public String getPassword() {
        return this.mPassword;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getToken() {
        return mToken;
    }

}

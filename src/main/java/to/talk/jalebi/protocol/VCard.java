/*
 * Plain holder for a contact's vCard details, with a getter and setter per field. No constructor
 * is declared, so every field starts null and each getter returns null until the matching setter
 * runs. Account and JID are package-private, so classes in this package can also write them
 * directly.
 */
package to.talk.jalebi.protocol;

public class VCard {

    String mAccount;

    String mJid;
    private String mFullName;
    private String mUid;
    private String mFirstName;
    private String mFamilyName;
    private String mAvatarUrl;
    private String mNumber;
    /**
     * A boxed Boolean, so besides true and false it is null when never set. Unboxing it into a
     * boolean in that state throws NullPointerException.
     */
    private Boolean mMobileNumberVerified;
    private String mAvatar;

    public String getAccount() {
        return mAccount;
    }

    public String getJid() {
        return mJid;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getUid() {
        return mUid;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public String getNumber() {
        return mNumber;
    }
    public Boolean getMobileNumberVerified(){
        return mMobileNumberVerified;
    }
    public String getAvatar() {
        return mAvatar;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setFamilyName(String familyName) {
        mFamilyName = familyName;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public void setNumber(String telNumber) {
        mNumber = telNumber;
    }

    public void setMobileNumberVerified(Boolean verifiedMobileNumber) {
        mMobileNumberVerified = verifiedMobileNumber;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }
}

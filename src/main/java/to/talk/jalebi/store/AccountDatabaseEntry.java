/*
 * Read-only holder, with no setters, for one stored account's fields, all kept as strings: email,
 * password, chat service type, token, status, availability and state; SQLAccountStore.saveAccount
 * takes it when writing an account row.
 */
package to.talk.jalebi.store;

public class AccountDatabaseEntry {

    private String mEmail;
    private String mPassword;
    private String mChatServiceType;
    private String mToken;
    private String mStatus;
    private String mAvailability;
    private String mState;

    /**
     * All seven parameters are Strings, so the compiler cannot catch arguments in the wrong order;
     * callers must pass email, password, type, token, status, availability, state.
     */
    public AccountDatabaseEntry(String email, String password, String chatServiceType, String token, String status, String availability, String state) {
        mEmail = email;
        mPassword = password;
        mChatServiceType = chatServiceType;
        mToken = token;
        mStatus = status;
        mAvailability = availability;
        mState = state;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getChatServiceType() {
        return mChatServiceType;
    }

    public String getToken() {
        return mToken;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getAvailability() {
        return mAvailability;
    }

    public String getState() {
        return mState;
    }
}

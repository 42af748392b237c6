/*
 * Edits accounts through the account-management feature: it replaces stored credentials and logs
 * in with them, and it checks whether an account exists for an email.
 */
package to.talk.jalebi.device.ui.controllers;

import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.app.features.IAccountManagement;

public class EditAccountController {
    private IAccountManagement mAccountManagementFeature;

    public EditAccountController() {
        FeatureFactory featureFactory = new FeatureFactory();
        mAccountManagementFeature = featureFactory.getAccountManagementFeature();
    }

    public void resetAccountCredentialsAndLogin(String jid, String pass, ChatServiceType type) {
        AccountCredentials newCredentials = new AccountCredentials(jid, pass, type);
        // Resets the stored credentials first, then logs in with that same credentials object.
        mAccountManagementFeature.resetCredentials(newCredentials);
        mAccountManagementFeature.login(newCredentials);
    }

    public boolean doesAccountExistFor(String email) {
        // The throwaway credentials exist only to produce an id for the lookup; the empty password
        // plays no part. The account exists when the lookup returns non-null.
        AccountCredentials credentials = new AccountCredentials(email, "", ChatServiceType.gt);
        return mAccountManagementFeature.getAccountById(credentials.getId()) != null;
    }
}

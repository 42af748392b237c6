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

    /**
     * Credentials are reset before login, and both calls get the same object.
     */
    public void resetAccountCredentialsAndLogin(String mJid, String pass, ChatServiceType mType) {
        AccountCredentials newCredentials = new AccountCredentials(mJid, pass, mType);
        mAccountManagementFeature.resetCredentials(newCredentials);
        mAccountManagementFeature.login(newCredentials);
    }

    /**
     * The credentials are built only to derive the id of a gt account; only that id is looked up.
     */
    public boolean doesAccountExistFor(String mEmail) {
        AccountCredentials credentials = new AccountCredentials(mEmail, "", ChatServiceType.gt);
        return mAccountManagementFeature.getAccountById(credentials.getId()) != null;
    }
}

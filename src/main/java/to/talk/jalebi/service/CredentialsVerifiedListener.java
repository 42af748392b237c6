/*
 * Callback interface for the outcome of checking account credentials: rejected, accepted, or the
 * check could not connect.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.AccountCredentials;

public interface CredentialsVerifiedListener {
        void credentialsFailure(AccountCredentials credentials);

        void credentialsSuccess(AccountCredentials credentials);

        void credentialConnectionFailure(AccountCredentials credentials);
    }

/*
 * Answers account-manager calls for the SDN account type. hasFeatures returns a new bundle whose
 * boolean result is false, whatever features are asked for. Every other callback throws the same
 * exception and never reads its arguments, so no state is kept between requests.
 */
package com.motorola.ServiceDialingNumbers;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator of the SDN account type. The SDN account has no credentials, tokens or
 * properties and only SDNService creates it, so every operation but hasFeatures throws
 * UnsupportedOperationException, which the framework hands the caller as
 * AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION.
 */
public class SDNAuthenticator extends AbstractAccountAuthenticator {
    /**
     * All six throwing callbacks share this one message, so the text that goes with the error is
     * the same whichever operation was tried.
     */
    private static final String UNSUPPORTED = "Not supported by the SDN account";

    /**
     * @param context the service that binds this authenticator
     */
    public SDNAuthenticator(Context context) {
        super(context);
    }

    /**
     * The SDN account has no properties to edit.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    /**
     * Only SDNService creates the SDN account.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        // Because this throws, an add request for this account type from settings or another app
        // reaches its caller as the unsupported-operation error, as SDNAuthenticatorTest checks.
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    /**
     * The SDN account has no credentials to confirm.
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    /**
     * The SDN account has no auth tokens.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    /**
     * The SDN account has no auth tokens to label.
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    /**
     * The SDN account has no credentials to update.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    /**
     * The SDN account has no features.
     *
     * @return a result with KEY_BOOLEAN_RESULT false
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        // The account and the features array are never read, so a null or empty array also gets
        // false. A non-null bundle returned here goes to the caller directly, so response is never
        // called.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}

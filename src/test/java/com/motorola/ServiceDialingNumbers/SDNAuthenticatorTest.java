/*
 * Binds the authenticator service through the authenticator intent, as the account framework does,
 * and drives its binder with a response object. That object records the result or error code the
 * caller would get. One test checks both paths: a result bundle from hasFeatures and an error code
 * from addAccount.
 */
package com.motorola.ServiceDialingNumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The framework binds SDNAuthenticationService and calls the authenticator's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class SDNAuthenticatorTest {
    /**
     * Account type passed to both calls; the authenticator never reads it.
     */
    private static final String TYPE = "com.motorola.ServiceDialingNumbers";

    /** Records what the framework's caller would get. */
    private static class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * mResult stays null and mErrorCode stays 0 until the binder calls back.
         * onRequestContinued is empty because neither call here continues a request.
         */
        Bundle mResult;
        int mErrorCode;

        @Override
        public void onResult(Bundle result) {
            mResult = result;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String message) {
            mErrorCode = errorCode;
        }
    }

    /**
     * hasFeatures answers false and addAccount is unsupported.
     */
    @Test
    public void boundAuthenticatorAnswersCallers() throws Exception {
        // The authenticator's binder checks that the caller holds ACCOUNT_MANAGER before it
        // dispatches, and throws SecurityException without it.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // asInterface on a binder from this same process gives back the binder object itself, so
        // each call runs on this thread and the response is filled before the asserts run.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(SDNAuthenticationService.class, bind).create().get()
                        .onBind(bind));

        Response features = new Response();
        authenticator.hasFeatures(features, new Account("ServiceDialingNumbers", TYPE),
                new String[] { "any" });
        // The default of true makes a missing key fail the assertion instead of passing as false.
        assertFalse(features.mResult.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));

        Response add = new Response();
        authenticator.addAccount(add, TYPE, null, null, new Bundle());
        // mErrorCode starts at 0, so this fails if the call never reported an error.
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, add.mErrorCode);
    }
}

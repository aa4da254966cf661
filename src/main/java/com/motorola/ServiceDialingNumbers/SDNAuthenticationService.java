package com.motorola.ServiceDialingNumbers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * This is the Authentication service. It would create and destroy the
 * SDNAuthenticator object.
 */
public class SDNAuthenticationService extends Service {
    private static final String TAG = "SDNAuthService";

    /*
     * Instance field that stores the authenticator object
     */
    private SDNAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "SampleSyncAdapter Authentication Service started.");
        }
        /*
         * Create a new authenticator object
         */
        mAuthenticator = new SDNAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "SampleSyncAdapter Authentication Service stopped.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "getBinder()...  returning the AccountAuthenticator " +
                    "binder for intent " + intent);
        }
        // mAuthenticator is always set here, because the platform runs onCreate before any onBind.
        // The framework receives the authenticator's binder.
        return mAuthenticator.getIBinder();
    }
}

package com.motorola.ServiceDialingNumbers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This class is responsible to receive broadcasts for SIM state LOADED and
 * ABSENT and for locale changes, and starts the service that reads SDN
 * contacts from SIM and the flex XML file and groups them into one SDN group.
 */
public class ServiceDialingNumbers extends BroadcastReceiver {
    private static final String TAG = "ServiceDialingNumbers";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The "ss" extra carries the SIM state. Only LOADED and ABSENT start the service, and
        // other states fall through to the locale check.
        String simState = intent.getStringExtra("ss");

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Sim state" + simState);
        }

        if (simState != null
                && (simState.equals("LOADED") || simState
                        .equals("ABSENT"))) {

            // Started by action string within this package (a service intent must be explicit)
            // and handed the state under the "SIM_STATE" key that SDNService reads.
            Intent service = new Intent("com.motorola.sdn.START_SERVICE");
            service.setPackage(context.getPackageName());
            service.putExtra("SIM_STATE", simState);
            context.startService(service);
        }
        // To update the SDN group name with new localization language when user
        // changes any language.
        else if (intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            // Explicit start with no SIM_STATE extra, so the service only renames the group.
            Intent sdnIntent = new Intent(context, SDNService.class);
            sdnIntent.setAction(intent.getAction());
            context.startService(sdnIntent);
        }
    }
}

package com.motorola.ServiceDialingNumbers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder sync service; it does not provide a binder.
 * */
public class DummySDNSyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get no interface from this service.
        return null;
    }
}

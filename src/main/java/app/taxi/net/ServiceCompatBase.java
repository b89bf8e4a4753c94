package app.taxi.net;

import android.app.Service;
import android.content.Intent;

/** The app's services' base: a started service that the system keeps until it is stopped. */
public abstract class ServiceCompatBase extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}

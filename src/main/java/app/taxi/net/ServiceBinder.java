package app.taxi.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Starts a service and binds to it, so that it runs while a screen holds it. */
public class ServiceBinder implements ServiceConnection {
    final Context context;
    IBinder binder;
    boolean bound;

    public ServiceBinder(Context context) {
        this.context = context;
    }

    public void bindToService(Intent intent) {
        context.startService(intent);
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public IBinder getBinder() {
        return binder;
    }

    public void unbindService() {
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
        binder = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }
}

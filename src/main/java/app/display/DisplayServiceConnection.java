/*
 * Links the activity to the display service. On connect it unwraps the binder into the service
 * instance and sets the activity's bound flag; on disconnect it clears both, so the flag and the
 * service reference change together.
 */
package app.display;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import sts.freshmarket.DisplayService;
import sts.freshmarket.MainActivity;

public final class DisplayServiceConnection implements ServiceConnection {

    public final MainActivity activity;

    public DisplayServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service != null) {
            // The binder must be a ServiceBinder, or this cast throws. A null binder leaves the
            // activity unbound and logs nothing.
            DisplayService displayService = ((ServiceBinder) service).service;
            activity.displayService = displayService;
            activity.bound = true;
            Log.d(activity.tag, "DisplayService connected");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bound = false;
        activity.displayService = null;
        Log.d(activity.tag, "DisplayService disconnected");
    }
}

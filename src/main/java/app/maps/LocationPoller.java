/*
 * Thread that polls the car location for one job by sending a CarLocation action through the
 * activity: once at start, then whenever 15 s have passed since the last send while polling is not
 * suspended, checking once a second. stopPolling ends the loop within about a second.
 */
package app.maps;

import com.zalvenor.calltaxi.activity.BaseActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.Calendar;

public class LocationPoller extends Thread {

    BaseActivity activity = null;
    volatile boolean running  = true;
    String       jobId    = "";
    volatile boolean suspended = false;

    public LocationPoller(BaseActivity activity, String jobId) {
        this.activity = activity;
        this.jobId = jobId;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void stopPolling() {
        running = false;
        NetworkService.log("GetCarLocation", "SetStop");
    }

    @Override
    public void run() {
        if (!running) return;

        String actionString = "%Act=CarLocation^JobID=" + jobId + "$";

        activity.sendRequest(actionString, true);

        try {
            Thread.sleep(15000);
        } catch (Exception ignored) {

        }

        // sent is taken after the first 15 s sleep, so the second request goes out about 30 s
        // after the first, and later ones every 15 s.
        Calendar sent = Calendar.getInstance();

        while (running) {
            float span = (Calendar.getInstance().getTimeInMillis() - sent.getTimeInMillis());

            if ((span >= 15000) && (!suspended)) {
                try {
                    activity.sendRequest(actionString, false);
                    sent = Calendar.getInstance();
                } catch (Exception ignored) {

                }
            }

            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
        }
    }
}

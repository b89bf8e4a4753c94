package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.List;

/**
 * Keeps each job's SIP fields (SipStatus, SipReason and SipAssignAddressInfo, the job's own chat
 * server address) across the replies and screens that carry them: a job that brings a field has it
 * saved; a job that lacks it gets the last one saved for its JobID. So a screen that knows only a
 * job id (the chat screen opened from a job) still finds the job's chat server and SIP status.
 */
public class SipStatusSync {
    static final String PREFS = "SipStatusSync";
    static final String[] FIELDS = {"SipStatus", "SipReason", "SipAssignAddressInfo"};

    final SharedPreferences preferences;

    public SipStatusSync(Context context) {
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Syncs every job Bundle of a job list (CarLocation, AllCarLocation) in place; returns the list. */
    public List syncSipStatus(List jobs) {
        for (Object job : jobs) {
            if (job instanceof Bundle) {
                sync((Bundle) job);
            }
        }
        return jobs;
    }

    /** A synced copy of one job's Bundle; an empty Bundle when job is null. */
    public Bundle syncSingleBundle(Bundle job) {
        Bundle synced = job == null ? new Bundle() : new Bundle(job);
        sync(synced);
        return synced;
    }

    void sync(Bundle job) {
        String jobId = job.getString("JobID", "");
        if (jobId.equals("")) {
            return;
        }
        // a job is known by its last 31 characters, as the chat screen and its server keep it
        if (jobId.length() > 31) {
            jobId = jobId.substring(jobId.length() - 31);
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String field : FIELDS) {
            String key = jobId + "/" + field;
            String value = job.getString(field, "");
            if (!value.equals("")) {
                editor.putString(key, value);
            } else if (preferences.contains(key)) {
                job.putString(field, preferences.getString(key, ""));
            }
        }
        editor.apply();
    }
}

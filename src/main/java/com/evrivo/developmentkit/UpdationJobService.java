package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job that sends the card configuration (ConfigRequestTask). commKey is the key the request
 * body is encrypted with; set by the app, a fixed default until then.
 */
public class UpdationJobService extends JobService {
    public static String commKey = "0000000000000000";

    public static String getCommKey() {
        return commKey;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The kit's cards to the server host setting; the answer comes back in ConfigRequestSender.
        new ConfigRequestTask(ArcBlue.instance, this, getSharedPreferences(ErrorReporter.prefsName, 0)
                .getString(ErrorReporter.keyServerHost, "server.vendor.example"), ArcBlue.instance.getVcardManager().cards).sendRequest();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

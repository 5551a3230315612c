/*
 * Runs scheduled visitor-card jobs. Job id 380 only records a revocation flag in shared
 * preferences. Any other id takes a conf name from the job extras, has CardRepository process it,
 * and drops matching cards from the live card list.
 */
package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

public class VisitorHandlerJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        String confName;
        // job 380 only raises a flag in the shared preferences
        if (jobParameters.getJobId()==380) {
            // Mode 0 opens the preference file as private to the app.
            SharedPreferences.Editor editor = getSharedPreferences(ErrorReporter.prefsName, 0).edit();
            editor.putBoolean(ErrorReporter.keyVisitorRevoked, true);
            editor.apply();
        } else {
            // The extra may be absent. A null confName still reaches handleVisitorJob but skips
            // the removal below.
            confName = jobParameters.getExtras().getString("confName");
            CardRepository cardProvider = CardRepository.getInstance(this);
            if (cardProvider != null) {
                cardProvider.handleVisitorJob(confName);
            }
            // The reader session sends the kit's cards: the revoked card leaves them.
            if (ArcBlue.instance != null && confName != null) {
                // Compares with each card's decoded ASCII conf name, so the extra must carry the
                // readable name, not hex.
                ArcBlue.instance.getVcardManager().cards.removeIf(card -> confName.equals(((Vcard) card).getConfNameASCII()));
            }
        }
        // Returning false tells the scheduler the work finished within this call.
        return false;

    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false asks the scheduler not to retry a stopped job.
        return false;
    }
}

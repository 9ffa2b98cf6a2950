// Stand-in for Firebase JobDispatcher: the service a job runs in.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Only logs; the library reschedules the job when asked.
     */
    public void jobFinished(JobParameters job, boolean needsReschedule) {
        Log.d("JobService", "job finished, reschedule: " + needsReschedule);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

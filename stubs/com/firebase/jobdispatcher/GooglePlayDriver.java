// Stand-in for Firebase JobDispatcher and the Google Play scheduler: scheduled jobs are kept by tag, where a run can read them.
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GooglePlayDriver {

    private static final Map<String, Job> scheduled = new ConcurrentHashMap<>();

    public GooglePlayDriver(Context context) {
    }

    void schedule(Job job) {
        if (job.shouldReplaceCurrent()) scheduled.put(job.getTag(), job);
        else scheduled.putIfAbsent(job.getTag(), job);
    }

    public static Job getScheduledJob(String tag) {
        return scheduled.get(tag);
    }
}

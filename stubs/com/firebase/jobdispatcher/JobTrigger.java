// Stand-in for Firebase JobDispatcher: a job's trigger.
package com.firebase.jobdispatcher;

public class JobTrigger {

    public static final class ExecutionWindowTrigger extends JobTrigger {
    }
}

// Stand-in for Firebase JobDispatcher: trigger factory.
package com.firebase.jobdispatcher;

public final class Trigger {

    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger.ExecutionWindowTrigger();
    }
}

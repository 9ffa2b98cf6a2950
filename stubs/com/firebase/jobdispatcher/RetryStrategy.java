// Stand-in for Firebase JobDispatcher: the retry strategy the app sets.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();
}

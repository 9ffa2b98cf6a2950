// Stand-in for Firebase JobDispatcher: the lifetime the app sets.
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;
}

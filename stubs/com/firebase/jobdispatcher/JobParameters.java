// Stand-in for Firebase JobDispatcher: what a running job is handed.
package com.firebase.jobdispatcher;

public interface JobParameters {
}

/*
 * Callback that reports whether an interstitial ad finished successfully.
 */
package com.mitavio.ads;

public interface AdCompletionHandler {
    void adCompleted(boolean isSuccess);
}

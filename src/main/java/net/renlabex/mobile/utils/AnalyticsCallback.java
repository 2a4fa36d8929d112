/*
 * Callback with three hooks: success carrying an app id, event logging, and failure.
 */
package net.renlabex.mobile.utils;

public interface AnalyticsCallback {

    void onSuccess(String appId);

    void logEvent(String event);

    void onFailure();
}

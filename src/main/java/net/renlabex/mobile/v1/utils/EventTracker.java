/*
 * Base for event reporters whose send, sendTimed and lifecycle and result hooks are empty here, so
 * subclasses supply the output. trackThrottled passes on at most one timed report per minimum
 * interval, 200 ms unless overridden.
 */
package net.renlabex.mobile.v1.utils;

import java.util.UUID;

public class EventTracker {
    protected long deadline = -1;
    protected long lastReportTime = -1;

    public UUID createId() {
        return UUID.randomUUID();
    }

    protected int getMinIntervalMs() {
        return 200;
    }

    public void setDeadline(String msg, long deadline) {
        this.deadline = deadline;
        // A positive deadline sends the message asap; zero or negative clears it, and later
        // throttled reports then carry -1 for delta and deadline.
        send(msg, this.deadline > 0);
    }

    public void track(String msg) {
        send(msg, false);
    }

    public void trackThrottled(long now) {
        long clock = System.currentTimeMillis();
        // Throttling uses the wall clock, not the caller's now. Example: deadline 5000 and now
        // 3000 send delta 2000.
        if (clock - lastReportTime > getMinIntervalMs()) {
            if (deadline > 0) {
                sendTimed(now, deadline - now, deadline);
            } else {
                sendTimed(now, -1, -1);
            }
            lastReportTime = clock;
        }
    }

    public void onStart() {

    }

    public void send(String event, boolean asap) {

    }

    public void sendTimed(long now, long delta, long deadline) {

    }

    public void onStop() {

    }

    public void onResult(boolean success, String msg) {
        if(success)
            onSuccess();
        else
            onError(msg);
    }

    public void onSuccess() {

    }

    public void onError(String msg) {

    }
}

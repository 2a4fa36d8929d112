/*
 * Callback with one no-argument method called when a task has completed.
 */
package net.renlabex.mobile.v1.utils;

public interface TaskListener {
    void taskCompleted();
}

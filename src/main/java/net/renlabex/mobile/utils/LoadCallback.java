/*
 * Generic callback delivering a loaded value on completion, or a failure without details.
 */
package net.renlabex.mobile.utils;

public interface LoadCallback<T> {

    void onCompleted(T waifu);
    void onFailure();
}

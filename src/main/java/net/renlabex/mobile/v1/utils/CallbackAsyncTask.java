/*
 * Base for background tasks whose result is handed once to a LoadCallback in onPostExecute, which
 * AsyncTask runs on the UI thread.
 */
package net.renlabex.mobile.v1.utils;

import android.os.AsyncTask;

import net.renlabex.mobile.utils.LoadCallback;

public abstract class CallbackAsyncTask<T> extends AsyncTask<Void, Void, T> {
    protected LoadCallback listener;
    public CallbackAsyncTask(LoadCallback listener){
        this.listener = listener;
    }
    /**
     * Subclasses can call this before completion so that onPostExecute delivers nothing.
     */
    protected void clearListener(){
        if(listener!=null){
            listener = null;
        }
    }
    /**
     * The listener is cleared after delivery, so the task no longer references it.
     */
    protected void onPostExecute(T result) {
        if (listener != null) {
            listener.onCompleted(result);
        }
        clearListener();
    }
}

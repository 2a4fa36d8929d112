/*
 * Handles a text-only shout that needs nothing from the intent and keeps nothing between sessions:
 * readIntent always succeeds and save does nothing. Only complete, called directly or through
 * verifyAndSend, fires onPrepare and onPlainReady. dispatch resolves to the empty
 * verifyAndSend(PlainListener) and fires nothing.
 */
package net.renlabex.mobile.v1.shout;

import android.content.Intent;

import net.renlabex.mobile.v1.model.ShoutType;

public class PlainShout extends Shout {
    @Override
    public void dispatch(Object listener) {
        verifyAndSend((PlainListener) listener);

    }

    @Override
    public void complete(Object listener) {
        complete((PlainListener) listener);
    }

    @Override
    public void verifyAndSend(Object listener) {
        dispatch((PlainListener) listener);
    }


    public PlainShout( Intent intent,String action, String mime){
        super(intent,action,mime);
    }

    public PlainShout(){}

    public boolean readIntent() {
        return true;
    }

    @Override
    public ShoutType getType() {
        return ShoutType.PLAIN;
    }

    public void save() {

    }



    public static interface PlainListener extends Listener{
        void onPlainReady();

    }
    /**
     * Forwards to complete, so both typed entry points fire the same callbacks.
     */
    public void dispatch(PlainListener listener){
        this.complete(listener);
    }
    public void complete(PlainListener listener){
        listener.onPrepare();
        listener.onPlainReady();
    }
    public void verifyAndSend(PlainListener listener){
        //no need to be verified
    }
}

/*
 * Serves as the base for the shout kinds, holding the share intent with its action and MIME type.
 * It also holds the title, description, content and id that subclasses fill while reading the
 * intent or talking to the server. Subclasses extend it raw, so the three abstract listener
 * methods take Object and each subclass casts to its own listener interface. Listener holds the
 * callbacks every kind shares and supplies the activity that progress dialogs attach to.
 */
package net.renlabex.mobile.v1.shout;

import android.app.Activity;
import android.content.Intent;

import net.renlabex.mobile.v1.model.ShoutType;

public abstract class Shout<T> {
    protected Intent intent = null;
    protected String action = null;
    protected String mimeType = null;

    protected String title = null;
    protected String description = null;
    protected String content = null;
    protected String id = null;

    public abstract void complete(T listener);
    public abstract void verifyAndSend(T listener);
    public abstract void dispatch(T listener);

    public abstract ShoutType getType();
    public abstract boolean readIntent();
    public abstract void save();

    public Shout(Intent intent,String action, String mimeType){
        this.action=action;
        this.mimeType=mimeType;
        this.intent=intent;

    }
    /**
     * Leaves intent, action and mimeType null, so the SEND branches in subclass readIntent methods
     * never match and only saved preferences are consulted.
     */
    public Shout(){

    }

    /**
     * Registers the screen that hears this shout's callbacks, before the first dispatch: it clears
     * whatever preview it shows.
     */
    public void register(T listener) {
        ((Listener) listener).onPrepare();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public static interface Listener {
        void onPrepare();
        void onDone();
        Activity getActivity();

    }
}

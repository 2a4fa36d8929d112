/*
 * Fluent wrapper around a StringBuilder that appends text, numbers, and resource strings or
 * integers resolved against the application context; toString returns the text built so far.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.app.App;

public class MessageBuilder {

    private StringBuilder builder = new StringBuilder();
    private Context context;
    public MessageBuilder() {
        this.context = App.getInstance();
    }

    public MessageBuilder appendString(String toAppend) {
        builder.append(toAppend);
        return this;
    }

    public MessageBuilder appendInt(int num) {
        builder.append(num);
        return this;
    }

    /**
     * A null id appends nothing, which is how appendMsgpack adds no text when msgpack is off.
     */
    public MessageBuilder appendResourceString(Integer resId) {

        if (resId != null) {
            builder.append(context.getString(resId));
        }
        return this;
    }

    public MessageBuilder appendResourceInt(Integer resId) {
        if (resId != null) {
            builder.append(context.getResources().getInteger(resId));
        }
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    public MessageBuilder appendMsgpack() {
        return appendResourceString(getMsgpackResId());
    }

    /**
     * Gives the msgpack string resource only when UserApi.useMsgPack() is true, otherwise null.
     */
    private Integer getMsgpackResId() {
        return UserApi.useMsgPack() ? R.string.msgpack : null;
    }
}

/*
 * Lazily creates one MessagePack object on first request and returns that same object afterwards.
 */
package net.renlabex.mobile.v1.utils;

import org.msgpack.MessagePack;

public class MessagePackHolder {
    private static MessagePack messagePack = null;

    public static MessagePack getMessagePack() {
        if (messagePack == null) {
            messagePack = new MessagePack();
        }
        return messagePack;
    }
}

package net.renlabex.mobile.v1.db.dto;

/**
 * A hashtag search result: the shouts found.
 */
public class HashtagShoutContainer {

    private HashtagShout[] result;

    public HashtagShout[] getResult() {
        return result;
    }
}

package net.renlabex.mobile.v1.db.dto;

/**
 * One news feed event: its id and the shout it is about.
 */
public class NewsFeedShoutContainer {

    private String id;

    private NewsFeedShout object;

    public String getId() {
        return id;
    }

    public NewsFeedShout getObject() {
        return object;
    }
}

package net.renlabex.mobile.v1.db.dto;

/**
 * The API's answer to a link upload. The id is sent as the attachment of the new shout.
 */
public class UrlUploadResult {

    private String id;

    private String url;

    private String title;

    private String description;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}

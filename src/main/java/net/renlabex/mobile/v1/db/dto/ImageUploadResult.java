package net.renlabex.mobile.v1.db.dto;

/**
 * The API's answer to an image upload. It succeeded when code is null and url is set.
 */
public class ImageUploadResult {

    private String code;

    private String type;

    private String url;

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}

package net.renlabex.mobile.v1.types;

/**
 * The kind of attachment a shout carries. The value is the attachment "type" the API returns, and
 * the API name is the "attachment_type" sent when a shout is created. PLAIN stands for a shout with
 * no attachment.
 */
public enum AttachmentType {
    PLAIN("plain", "0"),
    PICTURE("image", "1"),
    VIDEO("video", "2"),
    LINK("link", "3");

    private String value;
    private String apiName;

    AttachmentType(String value, String apiName) {
        this.value = value;
        this.apiName = apiName;
    }

    public String getValue() {
        return value;
    }

    public String getApiName() {
        return apiName;
    }
}

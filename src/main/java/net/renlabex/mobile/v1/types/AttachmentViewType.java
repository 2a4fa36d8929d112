package net.renlabex.mobile.v1.types;

/**
 * The view a shout is shown with, chosen by AttachmentClassifier. The type string is stored in the
 * shout's "type" column.
 */
public enum AttachmentViewType {
    PLAIN("plain"),
    VIDEO("video"),
    GIF("image_gif"),
    PICTURE("image"),
    LINK("link");

    private String type;

    AttachmentViewType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

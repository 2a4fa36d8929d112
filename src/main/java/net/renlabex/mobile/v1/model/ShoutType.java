package net.renlabex.mobile.v1.model;

import net.renlabex.mobile.v1.types.AttachmentType;

/**
 * The content kind of a shout. The key is the shout "type" column value (see AttachmentViewType),
 * and the attachment type is what a new shout of this kind is sent with.
 */
public enum ShoutType {
    PLAIN("plain", AttachmentType.PLAIN),
    PICTURE("image", AttachmentType.PICTURE),
    GIF("image_gif", AttachmentType.PICTURE),
    VIDEO("video", AttachmentType.VIDEO),
    LINK("link", AttachmentType.LINK);

    private String key;
    private AttachmentType attachmentType;

    ShoutType(String key, AttachmentType attachmentType) {
        this.key = key;
        this.attachmentType = attachmentType;
    }

    public String getKey() {
        return key;
    }

    public AttachmentType getAttachmentType() {
        return attachmentType;
    }
}

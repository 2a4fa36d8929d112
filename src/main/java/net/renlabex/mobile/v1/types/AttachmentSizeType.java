package net.renlabex.mobile.v1.types;

/**
 * How an attachment picture fits the screen, as AttachmentHelper.getImageSize classifies it. The
 * constant name is what gets stored on a shout (attachmentPictureSizeType) and read back with
 * valueOf.
 */
public enum AttachmentSizeType {
    HEIGHT_LARGE,
    WIDTH_LARGE,
    PLACEHOLDER_SIZED
}

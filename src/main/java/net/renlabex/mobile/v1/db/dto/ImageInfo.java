package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.renlabex.mobile.v1.media.AttachmentHelper;

/**
 * Pixel size of an attachment image. The id is local, generated when the attachment that refers
 * to it is saved.
 */
@DatabaseTable(tableName = "imageinfo")
public class ImageInfo {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int width;

    @DatabaseField
    private int height;

    public ImageInfo() {
    }

    /**
     * Reads a size in the form AttachmentHelper.getDimensionsString writes, for example "640x480".
     */
    public void initFromString(String dimensions) {
        width = AttachmentHelper.parseWidth(dimensions);
        height = AttachmentHelper.parseHeight(dimensions);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}

package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * What a shout links to: a picture, a video or a web page. The id is local (GsonExclusionStrategy
 * leaves it out of JSON) and generated on save; the image info is saved with the attachment.
 */
@DatabaseTable(tableName = "attachment")
public class Attachment implements Cloneable {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String url;

    @DatabaseField
    private String type;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private ImageInfo imageinfo;

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ImageInfo getImageinfo() {
        return imageinfo;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

/*
 * Holds three thumbnail strings for a video, in small, medium and large sizes; it has no table
 * annotation.
 */
package net.renlabex.mobile.v1.db.dto;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class VimeoVideo {

    /**
     * The fields keep underscored names while the accessors use videoThumbnail names. Field-based
     * tools, such as the reflective toString, therefore show thumbnail_small and the like.
     */
    private String thumbnail_small;
    private String thumbnail_medium;
    private String thumbnail_large;

    public String getVideoThumbnailSmall() {
        return thumbnail_small;
    }

    public void setVideoThumbnailSmall(String thumbnail_small) {
        this.thumbnail_small = thumbnail_small;
    }

    public String getVideoThumbnailMedium() {
        return thumbnail_medium;
    }

    public void setVideoThumbnailMedium(String thumbnail_medium) {
        this.thumbnail_medium = thumbnail_medium;
    }

    public String getVideoThumbnailLarge() {
        return thumbnail_large;
    }

    public void setVideoThumbnailLarge(String thumbnail_large) {
        this.thumbnail_large = thumbnail_large;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}

/*
 * Wraps one ImageInfo and prints it through a reflective toString.
 */
package net.renlabex.mobile.v1.db.dto;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Image {

    private ImageInfo img;

    public ImageInfo getImg() {
        return img;
    }

    public void setImg(ImageInfo img) {
        this.img = img;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}

package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;

/**
 * Avatar image URLs in four sizes. The id is the id of the user the avatar belongs to, so each user
 * has one avatar row. It carries no DatabaseTable annotation; Avatar and UserInfoAvatar each store
 * these columns in a table of their own.
 */
public abstract class AbstractAvatar {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String big;

    @DatabaseField
    private String medium;

    @DatabaseField
    private String small;

    @DatabaseField
    private String tiny;

    public void setId(int id) {
        this.id = id;
    }

    public String getBig() {
        return big;
    }

    public String getMedium() {
        return medium;
    }

    public String getSmall() {
        return small;
    }

    public String getTiny() {
        return tiny;
    }
}

package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;

/**
 * Fields shared by comments and their replies. It has no DatabaseTable annotation; Comment and
 * Reply each store these columns in their own table, keyed by the server id. The owner row is
 * saved by the services before the comment.
 */
public abstract class AbstractComment {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String body;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Owner owner;

    @DatabaseField
    private String created;

    @DatabaseField
    private int likes;

    @DatabaseField
    private int unlikes;

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Owner getOwner() {
        return owner;
    }

    public String getCreated() {
        return created;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public Integer getUnlikes() {
        return unlikes;
    }

    public void setUnlikes(int unlikes) {
        this.unlikes = unlikes;
    }
}

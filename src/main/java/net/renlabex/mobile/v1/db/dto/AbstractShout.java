/*
 * Holds the columns shared by every shout table, so each annotated subclass gets its own table
 * with the same ORMLite mapping. Annotated fields become columns. privacy, favorites, hasFavorite
 * and hasFollow carry no annotation, so they live only in memory and come back as 0 or false after
 * a database read. Owner, reshouter and attachment are foreign rows that ORMLite inserts and loads
 * together with the shout, and clone copies those three objects so that a copy does not share them
 * with its source.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This abstract class allows to share fields between all types of shout entities.
 * It does not contain a DatabaseTable annotation to prevent it from being created as a db entity.
 */
abstract public class AbstractShout implements Cloneable {

    /**
     * Local row key that the database generates on insert. It stays null until the shout has been
     * created, and it is separate from the string id below.
     */
    @DatabaseField(canBeNull = false, generatedId = true, index = true)
    private Long _id;

    @DatabaseField
    private String id;

    /**
     * Stored as the owner's row id. foreignAutoCreate inserts the Owner when the shout is created
     * if that Owner has no id yet, and foreignAutoRefresh reloads it on read, following nested
     * foreign fields at most three levels deep.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true,
            foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Owner owner;

    /**
     * Same foreign mapping and refresh depth as owner, pointing at a second Owner row; it may be
     * null.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true,
            foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Owner reshouter;

    @DatabaseField
    private String created;

    /**
     * Auto-refresh on read stops two levels deep here instead of three, so less of the
     * Attachment's own foreign graph is loaded.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true,
            foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
    private Attachment attachment;

    @DatabaseField
    private String body;

    /**
     * Not annotated, so it is never written to the table; a value set here survives only on the
     * in-memory object.
     */
    private int privacy;

    @DatabaseField
    private int replies;

    @DatabaseField
    private int forwards;

    /**
     * Kept in memory only, like privacy; a shout read back from the database reports 0.
     */
    private int favorites;

    @DatabaseField
    private int likes;

    @DatabaseField
    private boolean hasReshout;

    /**
     * Kept in memory only; it reads back as false from the database.
     */
    private boolean hasFavorite;

    @DatabaseField
    private boolean hasLike;

    /**
     * Kept in memory only; it reads back as false from the database.
     */
    private boolean hasFollow;

    @DatabaseField
    private boolean canComment;

    @DatabaseField
    private String canonical;

    @DatabaseField
    private String eventId;

    @DatabaseField
    private boolean deleted;

    @DatabaseField
    private String hashtag;

    @DatabaseField
    private String type;

    @DatabaseField
    private String attachmentPictureSize;

    @DatabaseField
    private String attachmentPictureSizeType;

    @DatabaseField
    private String attachmentFullUrl;

    @DatabaseField(canBeNull = true)
    private String ogLinkImage;

    public void setNick(String nick) {}

    public void setAvatar(String avatar) {}

    public String getAttachmentPictureSize() {
        return attachmentPictureSize;
    }

    public void setAttachmentPictureSize(String attachmentPictureSize) {
        this.attachmentPictureSize = attachmentPictureSize;
    }

    public String getAttachmentPictureSizeType() {
        return attachmentPictureSizeType;
    }

    public void setAttachmentPictureSizeType(String attachmentPictureSizeType) {
        this.attachmentPictureSizeType = attachmentPictureSizeType;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getId() {
        return id;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public Owner getReshouter() {
        return reshouter;
    }

    public void setReshouter(Owner reshouter) {
        this.reshouter = reshouter;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getPrivacy() {
        return privacy;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public int getForwards() {
        return forwards;
    }

    public void setForwards(int forwards) {
        this.forwards = forwards;
    }

    public int getFavorites() {
        return favorites;
    }

    public void setFavorites(int favorites) {
        this.favorites = favorites;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isHasLike() {
        return hasLike;
    }

    public void setHasLike(boolean hasLike) {
        this.hasLike = hasLike;
    }

    public boolean isHasFavorite() {
        return hasFavorite;
    }

    public void setHasFavorite(boolean hasFavorite) {
        this.hasFavorite = hasFavorite;
    }

    public boolean isHasReshout() {
        return hasReshout;
    }

    public void setHasReshout(boolean hasReshout) {
        this.hasReshout = hasReshout;
    }

    public boolean isHasFollow() {
        return hasFollow;
    }

    public void setHasFollow(boolean hasFollow) {
        this.hasFollow = hasFollow;
    }

    public boolean isCanComment() {
        return canComment;
    }

    public void setCanComment(boolean canComment) {
        this.canComment = canComment;
    }

    public String getCanonical() {
        return canonical;
    }

    public void setCanonical(String canonical) {
        this.canonical = canonical;
    }

    @Override
    public String toString() {
        // Lists every field reflectively, and prints the Owner and Attachment objects through
        // their own toString.
        return ToStringBuilder.reflectionToString(this);
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAttachmentFullUrl() {
        return attachmentFullUrl;
    }

    public void setAttachmentFullUrl(String attachmentFullUrl) {
        this.attachmentFullUrl = attachmentFullUrl;
    }

    public String getOgLinkImage() {
        return ogLinkImage;
    }

    public void setOgLinkImage(String ogLinkImage) {
        this.ogLinkImage = ogLinkImage;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // Object.clone gives a shallow copy: primitives and strings are copied by value, while the
        // three object references below still point at the source's instances until they are
        // replaced.
        final AbstractShout shout = (AbstractShout) super.clone();
        // Each foreign object is replaced by its own clone, so changing the copy's owner,
        // reshouter or attachment leaves the source untouched. A null stays null, and a
        // CloneNotSupportedException from any of them passes to the caller.
        shout.setOwner(shout.getOwner() != null ? (Owner) shout.getOwner().clone() : null);
        shout.setReshouter(shout.getReshouter() != null ? (Owner) shout.getReshouter().clone() :
                null);
        shout.setAttachment(shout.getAttachment() != null ? (Attachment) shout.getAttachment()
                .clone() : null);
        return shout;
    }
}

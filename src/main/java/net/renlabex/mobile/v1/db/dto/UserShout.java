/*
 * Copies a news feed shout into the usershout table. The converting constructor takes every shared
 * field except the generated row key, so the copy gets a new key when it is created. It clones the
 * owner, reshouter and attachment instead of sharing them.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Shouts present in user profiles.
 */
@DatabaseTable(tableName = "usershout")
public class UserShout extends AbstractShout {

    /**
     * ORMLite builds rows through this no-argument constructor when it reads the table.
     */
    public UserShout() {

    }

    public UserShout(NewsFeedShout fromShout) {
        setId(fromShout.getId());
        setEventId(fromShout.getEventId());

        // If any clone fails, the catch resets all three references to the source's own objects,
        // including any already cloned, so the copy then shares them with the NewsFeedShout.
        try {
            setOwner(fromShout.getOwner() != null ? (Owner) fromShout.getOwner().clone() : null);
            setReshouter(fromShout.getReshouter() != null ? (Owner) fromShout.getReshouter()
                    .clone() : null);
            setAttachment(fromShout.getAttachment() != null ? (Attachment) fromShout.getAttachment
                    ().clone() : null);
        } catch (CloneNotSupportedException e) {
            setOwner((fromShout.getOwner()));
            setReshouter((fromShout.getReshouter()));
            setAttachment((fromShout.getAttachment()));
        }

        setCreated(fromShout.getCreated());
        setBody(fromShout.getBody());
        // privacy, favorites, hasFavorite and hasFollow are copied too, although they are not
        // stored as columns.
        setPrivacy(fromShout.getPrivacy());
        setReplies(fromShout.getReplies());
        setForwards(fromShout.getForwards());
        setFavorites(fromShout.getFavorites());
        setLikes(fromShout.getLikes());
        setHasLike(fromShout.isHasLike());
        setHasFavorite(fromShout.isHasFavorite());
        setHasReshout(fromShout.isHasReshout());
        setHasFollow(fromShout.isHasFollow());
        setCanComment(fromShout.isCanComment());
        setCanonical(fromShout.getCanonical());
        setDeleted(fromShout.isDeleted());
        setHashtag(fromShout.getHashtag());
        setType(fromShout.getType());
        setAttachmentPictureSize(fromShout.getAttachmentPictureSize());
        setAttachmentPictureSizeType(fromShout.getAttachmentPictureSizeType());
        setAttachmentFullUrl(fromShout.getAttachmentFullUrl());
        setOgLinkImage(fromShout.getOgLinkImage());
    }

}

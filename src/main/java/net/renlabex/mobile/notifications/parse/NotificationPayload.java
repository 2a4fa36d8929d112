/*
 * Reads fields out of a parsed notification message. Display texts come from the "notification"
 * sub-object, routing data from "metadata", and identifiers from the root. The metadata object is
 * looked up once in the constructor and shared by every metadata reader. The associated object in
 * metadata is walked through NotificationObject to find the nearest shout at most two levels up,
 * and getAssociatedObjectId and getAssociatedKey build identifiers from it.
 */
package net.renlabex.mobile.notifications.parse;

import com.google.gson.JsonObject;

public class NotificationPayload
{
    private final String typeKey = "type";
    private final String iconKey = "icon";
    private final String body1Key = "body1";
    private final String body2Key = "body2";
    private final String body3Key = "body3";
    private final String bodyNKey = "bodyN";
    private final String titleKey = "title";
    private final String actionKey = "action";
    private final String objectKey = "object";
    private final String metadataKey = "metadata";
    private final String canonicalKey = "canonical";
    private final String notificationKey = "notification";
    private final String ownerUsernameKey = "ownerUsername";
    private final String notificationIdKey = "notificationId";
    private final String associatedObjectKey = "associatedObject";

    private final JsonObject root;
    private final JsonObject metadata;

    public NotificationPayload(JsonObject root)
    {
        this.root = root;
        // Gson's getAsJsonObject casts the stored value, so a "metadata" value that is not an
        // object fails here at construction instead of at first use.
        this.metadata = root.getAsJsonObject(this.metadataKey);
    }

    /**
     * Returns the id of the first shout found by walking from the associated object to its parent
     * and then its grandparent, or null if none of the three is a shout. For example, a comment
     * whose parent is a shout yields the parent's id, and a reply under a comment under a shout
     * yields the grandparent's id.
     */
    public String getAssociatedObjectId() {
        String result = null;
        JsonObject associatedObject = this.metadata.getAsJsonObject(this.associatedObjectKey);
        NotificationObject associated = new NotificationObject(associatedObject);

        // A shout that has a parent does not match this branch, so the search moves on to its
        // parent and grandparent.
        if (associated.isShout() && !associated.hasParent()) {
            result = associated.getId();
        } else if (associated.hasParent()) {
            NotificationObject parent = associated.getParent();
            if (parent.isShout()) {
                result = parent.getId();
            } else if (parent.hasParent()) {
                NotificationObject grandParent = parent.getParent();
                if (grandParent.isShout()) {
                    result = grandParent.getId();
                }
            }
        }

        return result;
    }

    /**
     * The body getters and the title and icon getters each read the "notification" sub-object from
     * root again. body1, body2, body3 and bodyN are separate string fields.
     */
    public String getBody1()
    {
        return this.root
                .getAsJsonObject(this.notificationKey)
                .get(this.body1Key)
                .getAsString()
        ;
    }

    public String getBody2()
    {
        return this.root
                .getAsJsonObject(this.notificationKey)
                .get(this.body2Key)
                .getAsString()
        ;
    }

    public String getBody3()
    {
        return this.root
                .getAsJsonObject(this.notificationKey)
                .get(this.body3Key)
                .getAsString()
        ;
    }

    public String getBodyN()
    {
        return this.root
                .getAsJsonObject(this.notificationKey)
                .get(this.bodyNKey)
                .getAsString()
        ;
    }

    /**
     * Builds a "shoutId.commentId" key only when the associated object is a comment, and returns
     * null otherwise. For example, comment "c9" under shout "s4" gives "s4.c9".
     */
    public String getAssociatedKey() {
        JsonObject associatedObject = this.metadata.getAsJsonObject(this.associatedObjectKey);
        String result = null;
        NotificationObject associated = new NotificationObject(associatedObject);
        if (associated.isComment()) {
            result = this.getAssociatedObjectId() + "."
                    + associated.getId()
            ;
        }
        return result;
    }

    public String getOwnerUsername()
    {
        return this.metadata.get(this.ownerUsernameKey).getAsString();
    }

    public String getTitle()
    {
        return this.root
                .getAsJsonObject(this.notificationKey)
                .get(this.titleKey)
                .getAsString()
        ;
    }

    public String getIcon()
    {
        return this.root
                .getAsJsonObject(this.notificationKey)
                .get(this.iconKey)
                .getAsString()
        ;
    }

    /**
     * Depth comes from NotificationObject.getDepth, which never exceeds 2, so hasDepth(3) is false
     * for every payload.
     */
    public boolean hasDepth(int depth)
    {
        JsonObject associatedObject = this.metadata.getAsJsonObject(this.associatedObjectKey);
        NotificationObject associated = new NotificationObject(associatedObject);
        return associated.getDepth() == depth;
    }

    /**
     * Object and action come from metadata. The listener and the mark-as-read service combine them
     * into the system notification id.
     */
    public String getObject() {
        return this.metadata.get(this.objectKey).getAsString();
    }

    public String getAction()
    {
        return this.metadata.get(this.actionKey).getAsString();
    }

    /**
     * Canonical and notificationId are read from the root, not from metadata or the notification
     * sub-object.
     */
    public String getCanonical()
    {
        return this.root.get(this.canonicalKey).getAsString();
    }

    public String getNotificationId()
    {
        return this.root.get(this.notificationIdKey).getAsString();
    }
}

/*
 * Wraps one Gson object from a notification's metadata and reports its type, its id and its parent
 * chain. Each parent is an object of the same shape nested under "parent", and getParent wraps it
 * in a new instance over the same Gson tree.
 */
package net.renlabex.mobile.notifications.parse;

import com.google.gson.JsonObject;

public class NotificationObject
{
    private final String idKey = "id";
    private final String typeKey = "type";
    private final String parentKey = "parent";
    private final String shoutType = "shout";
    private final String commentType = "comment";
    private final JsonObject json;

    public NotificationObject(JsonObject json)
    {
        this.json = json;
    }

    public boolean hasParent()
    {
        return this.json.has(this.parentKey);
    }

    public boolean isShout()
    {
        return this.shoutType.equals(this.json.get(this.typeKey).getAsString());
    }

    public boolean isComment()
    {
        return this.commentType.equals(this.json.get(this.typeKey).getAsString());
    }

    public NotificationObject getParent()
    {
        return this.json.has(this.parentKey)
                ?new NotificationObject(this.json.getAsJsonObject(this.parentKey))
                :null;
    }

    public String getId()
    {
        return this.json.get(this.idKey).getAsString();
    }

    /**
     * Counts nesting levels up to two: an object with no parent gives 0, one whose parent has no
     * parent gives 1, and one whose parent also has a parent gives 2. Deeper chains also give 2.
     */
    public int getDepth()
    {
        int depth = 0;

        if (this.json.has(this.parentKey)) {
            depth++;
            if (this.json.get(this.parentKey).getAsJsonObject().has(this.parentKey)) {
                depth++;
            }
        }

        return depth;
    }
}

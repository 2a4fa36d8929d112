/*
 * Adds three things to AbstractComment: the id of the shout it belongs to, the replies ORMLite
 * loads from the Reply table, and a stored reply count, which can differ from how many replies are
 * loaded.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "comment")
public class Comment extends AbstractComment{

    @DatabaseField
    private String shoutId;

    /**
     * Eager, so ORMLite fills this with the Reply rows linked to this comment whenever the comment
     * is read, sorted by ascending created value.
     */
    @ForeignCollectionField(eager = true, orderAscending = true, orderColumnName = "created")
    private Collection<Reply> replies;

    /**
     * How many replies the comment has on the server.
     */
    @DatabaseField
    private int reply;

    public String getShoutId() {
        return shoutId;
    }

    public void setShoutId(String shoutId) {
        this.shoutId = shoutId;
    }

    public Collection<Reply> getReplies() {
        return replies;
    }

    public void setReplies(Collection<Reply> replies) {
        this.replies = replies;
    }

    public int getReply() {
        return reply;
    }

    public void setReply(int reply) {
        this.reply = reply;
    }
}

package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An answer to a comment. The parent is stored in the comment_id column, which is how Comment
 * loads its replies and DB.countReplies counts them.
 */
@DatabaseTable(tableName = "reply")
public class Reply extends AbstractComment {

    @DatabaseField(canBeNull = true, foreign = true)
    private Comment comment;

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }
}

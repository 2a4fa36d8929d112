/*
 * Orders AbstractComment objects by their created value in reverse natural order, so later values
 * sort first; compare casts both raw arguments.
 */
package net.renlabex.mobile.v1.utils;

import java.util.Comparator;

import net.renlabex.mobile.v1.db.dto.AbstractComment;

public class CommentCreatedComparator implements Comparator  {
    public int compareCreated(AbstractComment x, AbstractComment y) {
        return y.getCreated().compareTo(x.getCreated());
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareCreated((AbstractComment)first, (AbstractComment)second);
    }
}

/*
 * Gson exclusion rule that drops only the id field declared by Attachment; every class and every
 * other field stays.
 */
package net.renlabex.mobile.v1.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import net.renlabex.mobile.v1.db.dto.Attachment;

public class GsonExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // A field called id declared on any other class is kept.
        boolean remove = (f.getDeclaringClass() == Attachment.class
                && f.getName().equals("id"));
        if( remove ) {
            return true;
        }
        else {
            return false;
        }
    }

}

package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The rank a user has reached, shown on the profile. UserInfo refers to it through range_id.
 */
@DatabaseTable(tableName = "range")
public class Range {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;

    public String getName() {
        return name;
    }
}

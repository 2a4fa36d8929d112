package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The author of a shout, comment or reply. The id is the user's id on the server; it is declared as
 * a generated id that may be inserted as given, because shouts create their owner on save
 * (foreignAutoCreate). Two owners with the same id are equal.
 */
@DatabaseTable(tableName = "owner")
public class Owner implements Cloneable {

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField
    private String nick;

    @DatabaseField
    private String name;

    @DatabaseField
    private String last_name;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private Avatar avatar;

    public int getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getName() {
        return name;
    }

    public String getLast_name() {
        return last_name;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Owner && ((Owner) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

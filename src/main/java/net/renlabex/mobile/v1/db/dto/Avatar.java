/*
 * Stores AbstractAvatar's fields in the avatar table and adds none of its own.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "avatar")
public class Avatar extends AbstractAvatar {


}

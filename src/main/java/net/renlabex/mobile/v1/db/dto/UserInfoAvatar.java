/*
 * Stores AbstractAvatar's fields in the user_info_avatar table, kept apart from the avatar table.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user_info_avatar")
public class UserInfoAvatar extends AbstractAvatar {
}

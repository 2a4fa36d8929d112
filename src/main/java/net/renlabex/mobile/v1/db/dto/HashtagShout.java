/*
 * Stores the shared shout fields in the hashtagshout table through the default DAO.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "hashtagshout")
public class HashtagShout extends AbstractShout {}

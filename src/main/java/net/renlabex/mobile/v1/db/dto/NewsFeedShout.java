/*
 * Stores the shared shout fields in the newsfeedshout table, read and written through
 * NewsFeedShoutDao instead of ORMLite's default DAO.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.table.DatabaseTable;

import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;

@DatabaseTable(tableName = "newsfeedshout", daoClass = NewsFeedShoutDao.class)
public class NewsFeedShout extends AbstractShout {


}

/*
 * Stores the shared shout fields in the popularshout table, read and written through
 * PopularShoutDao instead of ORMLite's default DAO.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.table.DatabaseTable;

import net.renlabex.mobile.v1.db.dao.PopularShoutDao;

@DatabaseTable(tableName = "popularshout", daoClass = PopularShoutDao.class)
public class PopularShout extends AbstractShout {}

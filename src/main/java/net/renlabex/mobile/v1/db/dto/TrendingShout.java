/*
 * Stores the shared shout fields in the trendingshout table, read and written through
 * TrendingShoutDao instead of ORMLite's default DAO.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.table.DatabaseTable;

import net.renlabex.mobile.v1.db.dao.TrendingShoutDao;

@DatabaseTable(tableName = "trendingshout", daoClass = TrendingShoutDao.class)
public class TrendingShout extends AbstractShout {}

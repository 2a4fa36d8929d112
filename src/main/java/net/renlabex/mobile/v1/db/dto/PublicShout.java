package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.table.DatabaseTable;

import net.renlabex.mobile.v1.db.dao.PublicShoutDao;

/**
 * The entity for public shouts
 */
@DatabaseTable(tableName = "publicshout", daoClass = PublicShoutDao.class)
public class PublicShout extends AbstractShout {
}

/*
 * Schema step from version 10 to 11: creates the ImageInfo table, then adds a nullable INTEGER
 * column imageinfo_id to the attachment table. The two steps are caught separately, so the ALTER
 * is still tried if creating the table fails.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.ImageInfo;

public class ImageInfoMigration extends Migration {
    private static final String tag = ImageInfoMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ImageInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            DB.getInstance().getAttachmentDao().executeRaw("ALTER TABLE `attachment` ADD COLUMN `imageinfo_id` INTEGER DEFAULT NULL;");
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    protected int getFromVersion() {
        return 10;
    }

    protected int getToVersion() {
        return 11;
    }
}

/*
 * Base for one schema upgrade step. migrateIfMatches runs migrate only when the old and new
 * versions equal this step's from and to versions exactly; for example, a 6 to 7 step does nothing
 * for a call with 6 and 8.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;

public abstract class Migration {
    protected abstract void migrate(ConnectionSource connectionSource);

    public void migrateIfMatches(ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (oldVersion == this.getFromVersion() &&
                newVersion == this.getToVersion()) {
            this.migrate(connectionSource);
        }
    }

    protected abstract int getFromVersion();
    protected abstract int getToVersion();
}

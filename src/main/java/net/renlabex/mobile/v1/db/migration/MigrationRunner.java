/*
 * Runs the registered migrations one version at a time. For old 4 and new 7 it offers the steps 4
 * to 5, 5 to 6 and 6 to 7 to each migration in the order they were added. Equal or reversed
 * versions run nothing.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;

import java.util.ArrayList;
import java.util.List;

public class MigrationRunner {
    private List<Migration> migrations;

    public MigrationRunner(){
        migrations = new ArrayList<>();
    }

    public void addMigration(Migration migration) {
        migrations.add(migration);
    }

    public void migrateRange(ConnectionSource connectionSource, int oldVersion, int newVersion) {
        for (int v = oldVersion; v < newVersion; v++) {
            for (Migration migration : migrations) {
                migration.migrateIfMatches(connectionSource, v, v + 1);
            }
        }
    }
}

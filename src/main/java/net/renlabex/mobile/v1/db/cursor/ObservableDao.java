/*
 * Extends an ORMLite DAO so that queries can be read as Android cursors and writes prompt
 * registered loaders to reload. queryCursor compiles a prepared query on a read-only connection
 * and wraps the cursor in IdFallbackCursor, which maps _id to the table's id column. create,
 * updateRaw and delete(PreparedDelete) call notifyLoaders only when they report at least one
 * affected row. Only loaders held in loaderRefs are notified.
 */
package net.renlabex.mobile.v1.db.cursor;

import android.database.Cursor;
import android.support.v4.content.Loader;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ObservableDao<T, ID> extends BaseDaoImpl<T, ID> {

    /**
     * Weak references let loaders be garbage-collected without being unregistered; notifyLoaders
     * removes the cleared entries.
     */
    protected final List<WeakReference<Loader<?>>> loaderRefs = Collections.synchronizedList(new ArrayList<>());

    public ObservableDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public Cursor queryCursor(PreparedQuery<T> query) throws SQLException {
        DatabaseConnection connection = this.connectionSource.getReadOnlyConnection();
        // The cast to AndroidCompiledStatement gives access to the Android cursor behind the
        // compiled select.
        Cursor cursor = ((AndroidCompiledStatement)query.compile(connection, StatementBuilder.StatementType.SELECT)).getCursor();
        // Index of the id field's column. If the select leaves that column out, the index is -1
        // and _id lookups on the wrapper fail too.
        int idColumn = cursor.getColumnIndex(this.getTableInfo().getIdField().getColumnName());
        return new IdFallbackCursor(cursor, idColumn);
    }

    protected void notifyLoaders() {
        // Iterating a synchronizedList requires holding its lock. Holding it also keeps concurrent
        // adds out while cleared entries are removed.
        synchronized (loaderRefs) {
            Iterator<WeakReference<Loader<?>>> iterator = loaderRefs.iterator();

            while (iterator.hasNext()) {
                Loader<?> loader = iterator.next().get();
                if (loader == null) {
                    iterator.remove();
                } else {
                    loader.onContentChanged();
                }
            }
        }
    }

    @Override
    public int create(T object) throws SQLException {
        int result = super.create(object);
        // A count of zero means nothing changed, so no reload is requested.
        if (result > 0) {
            notifyLoaders();
        }
        return result;
    }

    @Override
    public int updateRaw(String statement, String... arguments) throws SQLException {
        int result = super.updateRaw(statement, arguments);
        if (result > 0) {
            notifyLoaders();
        }
        return result;
    }

    @Override
    public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
        int rows = super.delete(preparedDelete);
        if (rows > 0) {
            notifyLoaders();
        }
        return rows;
    }
}

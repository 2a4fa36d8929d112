/*
 * Loads the rows of one ORMLite prepared query as a Cursor on a background thread and keeps the
 * latest cursor for the Loader framework. loadInBackground runs loadCursor, deliverResult passes
 * the result to deliverCursor, and onCanceled closes a result nobody will use. The loader owns the
 * cursor it holds: it closes a replaced cursor on delivery and closes the held cursor on reset. A
 * content change reported on a loaded cursor triggers a reload through forceLoadObserver.
 */
package net.renlabex.mobile.v1.db.cursor;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.j256.ormlite.stmt.PreparedQuery;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.sql.SQLException;

public class QueryCursorLoader<T> extends AsyncTaskLoader {
    final Loader<Cursor>.ForceLoadContentObserver forceLoadObserver = new Loader.ForceLoadContentObserver();
    private ObservableDao<T, ?> dao;
    private PreparedQuery<T> query;
    private Cursor cursor;

    public void deliverResult(Object result) {
        this.deliverCursor((Cursor)result);
    }

    public Object loadInBackground() {
        return this.loadCursor();
    }

    public void onCanceled(Object result) {
        this.closeCursor((Cursor)result);
    }

    public Cursor loadCursor() {
        Cursor result = null;

        try {
            // On SQLException the stack trace is printed and null is returned. The loader then
            // holds no cursor, so the next onStartLoading loads again.
            result = this.dao.queryCursor(this.query);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (result != null) {
            // getCount runs the query and fills the cursor window here on the worker thread rather
            // than on first use on the UI thread.
            result.getCount();
            this.registerObserver(result, this.forceLoadObserver);
        }

        return result;
    }

    void registerObserver(Cursor cursor, ContentObserver observer) {
        cursor.registerContentObserver(this.forceLoadObserver);
    }

    public void deliverCursor(Cursor cursor) {
        // After a reset nobody will take the cursor, so it is closed instead of kept.
        if(this.isReset()) {
            if(cursor != null) {
                cursor.close();
            }

        } else {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            if(this.isStarted()) {
                super.deliverResult(cursor);
            }

            // The old cursor is closed only after the new one has been delivered. It is not closed
            // when onStartLoading redelivers the same cursor.
            if(oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }

        }
    }

    public QueryCursorLoader(Context context, ObservableDao<T, ?> dao, PreparedQuery<T> query) {
        super(context);
        this.dao = dao;
        this.query = query;
    }

    protected void onStartLoading() {
        if(this.cursor != null) {
            this.deliverCursor(this.cursor);
        }

        // Reloads when a change arrived while the loader was stopped, or when no cursor is cached;
        // otherwise the cached cursor is enough.
        if(this.takeContentChanged() || this.cursor == null) {
            this.forceLoad();
        }

    }

    protected void onStopLoading() {
        this.cancelLoad();
    }

    public void closeCursor(Cursor cursor) {
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

    }

    protected void onReset() {
        super.onReset();
        // Cancels any running load before closing the held cursor.
        this.onStopLoading();
        if(this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }

        this.cursor = null;
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("mCursor=");
        writer.println(this.cursor);
    }
}

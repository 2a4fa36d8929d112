/*
 * Cursor adapter for notification rows that gives the view work to three delegates registered in
 * the constructor. These are an empty view delegate under type 3, a shout delegate under
 * VIEW_SHOUT and a user delegate under VIEW_USER. It overrides nothing else, so item matching,
 * creation and binding come from the inherited delegate-based adapter.
 */
package net.renlabex.mobile.adapters;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.adapters.adapterdelegates.notifications.NotificationsEmptyAdapterDelegate;
import net.renlabex.mobile.adapters.adapterdelegates.notifications.NotificationsShoutDelegateAdapter;
import net.renlabex.mobile.adapters.adapterdelegates.notifications.NotificationsUserDelegateAdapter;
import net.renlabex.mobile.v1.db.cursor.DelegatingCursorAdapter;
import net.renlabex.mobile.v1.db.dto.Notification;

/**
 * This adapter displays Notification items (User and Shout) and an empty view.
 *
 * @param <T> the notification type
 */

public class NotificationsRecyclerViewCursorAdapter<T extends Notification> extends DelegatingCursorAdapter<T> {

    /**
     * View type ids for the shout and user delegates, kept distinct from the 3 used by the empty
     * view delegate.
     */
    protected static final int VIEW_SHOUT = 4;
    protected static final int VIEW_USER = 5;

    private final NotificationsUserDelegateAdapter<T> notificationsUserDelegateAdapter;
    private final NotificationsShoutDelegateAdapter<T> notificationsShoutDelegateAdapter;
    private NotificationsEmptyAdapterDelegate<T> emptyDelegateAdapter;


    public NotificationsRecyclerViewCursorAdapter(FragmentActivity activity, Cursor c, PreparedQuery<T> query,
                                                  RecyclerView recyclerView) {

        super(activity, c, query, recyclerView, null);

        emptyDelegateAdapter = new NotificationsEmptyAdapterDelegate(activity, 3);
        // Each delegate is given this adapter before it is added to the inherited
        // delegatesManager.
        emptyDelegateAdapter.setAdapter(this);
        delegatesManager.addDelegate(emptyDelegateAdapter);


        notificationsShoutDelegateAdapter = new NotificationsShoutDelegateAdapter(activity, VIEW_SHOUT);
        notificationsShoutDelegateAdapter.setAdapter(this);
        delegatesManager.addDelegate(notificationsShoutDelegateAdapter);

        notificationsUserDelegateAdapter = new NotificationsUserDelegateAdapter(activity, VIEW_USER);
        notificationsUserDelegateAdapter.setAdapter(this);
        delegatesManager.addDelegate(notificationsUserDelegateAdapter);

    }
}

/*
 * Click listener for a shout row's overflow button. It checks the login, builds a popup menu whose
 * items depend on the flags given at construction, and passes the picked item to
 * ShoutActionListener. All state is fixed when the listener is built, so a row whose flags change
 * needs a new listener.
 */
package net.renlabex.mobile.widget;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.dto.AbstractShout;

/**
 * Opens the overflow menu of a shout row: favourite or unfavourite, delete (own shouts only) and
 * report. The chosen action goes to the ShoutActionListener. A logged-out user is asked to log in
 * instead.
 */
public class ShoutOverflowListener implements View.OnClickListener {

    /**
     * Only deleteShout receives the shout; the favourite and report calls carry none, so the
     * implementer must already know which shout is meant.
     */
    public interface ShoutActionListener {
        void deleteShout(AbstractShout shout);

        void markShoutAsFavourite(boolean asFaved);

        void reportShout();
    }

    private final Activity activity;
    private final boolean canDelete;
    /**
     * Decides which of the favourite and unfavourite items is shown; exactly one of them is
     * visible.
     */
    private final boolean faved;
    private final AbstractShout shout;
    private final ShoutActionListener listener;

    public ShoutOverflowListener(Activity activity, boolean canDelete, boolean faved, AbstractShout shout, ShoutActionListener listener) {
        this.activity = activity;
        this.canDelete = canDelete;
        this.faved = faved;
        this.shout = shout;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // A logged-out user gets the login prompt, and no menu is built.
        if (!SessionManager.getInstance().isLoggedIn()) {
            SessionManager.getInstance().askToLogin(activity, R.string.msg_ask_to_login);
            return;
        }

        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenuInflater().inflate(R.menu.shout_overflow_menu, popup.getMenu());
        Menu menu = popup.getMenu();
        menu.findItem(R.id.shout_menu_favourite).setVisible(!faved);
        menu.findItem(R.id.shout_menu_unfavourite).setVisible(faved);
        // Delete is hidden unless canDelete was passed as true; report is always shown.
        menu.findItem(R.id.shout_menu_delete).setVisible(canDelete);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.shout_menu_favourite) {
                    listener.markShoutAsFavourite(true);
                } else if (id == R.id.shout_menu_unfavourite) {
                    listener.markShoutAsFavourite(false);
                } else if (id == R.id.shout_menu_delete) {
                    listener.deleteShout(shout);
                } else if (id == R.id.shout_menu_report) {
                    listener.reportShout();
                } else {
                    // Items not handled here return false, so the click is not marked as consumed.
                    return false;
                }
                return true;
            }
        });
        popup.show();
    }
}

/*
 * Shows the owners of stored popular shouts, up to 25 distinct ones, reloaded on every resume by a
 * background task over the ORMLite DAO. The database helper is fetched lazily and released in
 * onDestroy. The empty view is visible until the first result arrives.
 */
package net.renlabex.mobile;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;

import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.adapters.UserListAdapter;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.db.dto.PopularShout;

public class UserListActivity extends ListActivity {
	private View emptyView = null;
	private DB database = null;
	private List<Owner> owners = null;
	private UserListAdapter adapter = null;

	protected DB getDatabase() {
		// Created on first use; onDestroy releases it only if it was obtained, which keeps get and
		// release paired.
		if (database == null) {
			database = OpenHelperManager.getHelper(App.getInstance(), DB.class);
		}
		return database;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list_activity);
		this.emptyView = this.findViewById(R.id.emptylist_view);
		this.emptyView.setVisibility(View.VISIBLE);
	}

	private void loadOwners() {
		new LoadOwnersTask(this).execute();
	}

	protected void showOwners(List<Owner> owners) {
		// The list is copied before being handed to the adapter.
		this.owners = new ArrayList<>(owners);
		this.adapter = new UserListAdapter(this, this.owners);
		this.setListAdapter(adapter);
		this.emptyView.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made while the activity was in the
		// background.
		this.loadOwners();
	}

	@Override
	protected void onDestroy() {
		if (database != null) {
			OpenHelperManager.releaseHelper();
			database = null;
		}
		super.onDestroy();
	}

	private class LoadOwnersTask extends AsyncTask<Void, Void, Void> {
		private List<Owner> owners = null;
		private UserListActivity activity = null;

		public LoadOwnersTask(UserListActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			owners = new ArrayList<>();
			// The iterator holds a database cursor, so it is closed in the finally block even when
			// the loop throws.
			CloseableIterator<PopularShout> shoutIterator = UserListActivity.this.getDatabase().getPopularShoutDao().iterator();
			try {
				// Collect up to 25 distinct shout owners
				while (shoutIterator.hasNext() && this.owners.size() < 25) {
					PopularShout shout = shoutIterator.next();
					boolean insert = true;
					for (Owner owner : this.owners) {
						if (owner.getId() == shout.getOwner().getId()) {
							insert = false;
							break;
						}
					}
					if (insert) {
						this.owners.add(shout.getOwner());
					}
				}
			} finally {
				shoutIterator.closeQuietly();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, where the adapter and empty view can be updated.
			this.activity.showOwners(this.owners);
		}
	}
}

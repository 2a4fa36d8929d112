/*
 * Base delegate for one view type whose defaults accept every item, are not special, watch no
 * scrolling and do nothing on update, bind or scroll, so subclasses override only what they need.
 * It reports the view type given at construction, and gets its fragment callbacks and owning
 * adapter through setters after construction.
 */
package net.renlabex.mobile.adapters;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import net.renlabex.mobile.v1.shouts.FragmentCallbacks;

public class AbsAdapterDelegate<T> implements AdapterDelegate<T> {

	protected FragmentCallbacks<T> fragment;
	protected RecyclerViewCursorAdapter adapter;

	/**
	 * Held weakly so the delegate does not keep the activity reachable; getActivity returns null
	 * once it has been collected.
	 */
	private WeakReference<FragmentActivity> activity;

	protected int viewType;

	public AbsAdapterDelegate(FragmentActivity activity, int viewType) {
		this.viewType = viewType;
		this.activity = new WeakReference<>(activity);
	}

	@Override
	public int getItemViewType() {
		return viewType;
	}

	@Override
	public boolean isForViewType(@NonNull T item, int position) {
		return true;
	}

	@Override
	public boolean isSpecialType() {
		return false;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		return null;
	}

	@Override
	public void onUpdateViewHolder(@NonNull RecyclerView.ViewHolder holder) {

	}

	@Override
	public void onBindViewHolder(@NonNull T item, int position, @NonNull RecyclerView.ViewHolder holder) {

	}

	@Override
	public boolean watchScroll() {
		return false;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

	}

	public void setFragment(FragmentCallbacks<T> fragment) {
		this.fragment = fragment;
	}

	public void setAdapter(RecyclerViewCursorAdapter adapter) {
		this.adapter = adapter;
	}

	public FragmentActivity getActivity() {
		return activity.get();
	}

}

/*
 * Contract for one view type in a delegate-driven list: it names its type, decides which items it
 * takes, creates, refreshes and binds holders, and flags through watchScroll whether it wants
 * scrolling.
 */
package net.renlabex.mobile.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import net.renlabex.mobile.v1.utils.ScrollListener;

public interface AdapterDelegate<T> extends ScrollListener {

	int getItemViewType();

	boolean isForViewType(@NonNull T items, int position);

	/**
	 * AdapterDelegatesManager skips special delegates when matching items, so they are reached
	 * only by their view type.
	 */
	boolean isSpecialType();

	@NonNull
	RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

	void onUpdateViewHolder(@NonNull RecyclerView.ViewHolder holder);

	void onBindViewHolder(@NonNull T item, int position, @NonNull RecyclerView.ViewHolder holder);

	boolean watchScroll();
	
}

/*
 * Routes each item and each view holder to the single delegate registered for a view type.
 * getItemViewType picks a type by asking the non-special delegates whether they accept the item.
 * That type then drives onCreateViewHolder, and through the holder's own view type also
 * onUpdateViewHolder and onBindViewHolder. Each add and remove returns the manager so calls can be
 * chained.
 */
package net.renlabex.mobile.adapters;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Keeps the registered adapter delegates by view type and forwards
 * view holder creation, update and binding to them.
 */
public class AdapterDelegatesManager<T> {

	/**
	 * Keyed by each delegate's view type; SparseArrayCompat keeps keys sorted, so index order is
	 * ascending type order.
	 */
	SparseArrayCompat<AdapterDelegate<T>> delegates = new SparseArrayCompat<>();

	public AdapterDelegatesManager<T> addDelegate(@NonNull AdapterDelegate<T> delegate) {
		return addDelegate(delegate, false);
	}

	/**
	 * With allowReplacingDelegate true an existing delegate for the same type is overwritten;
	 * otherwise a second one throws IllegalArgumentException.
	 */
	public AdapterDelegatesManager<T> addDelegate(@NonNull AdapterDelegate<T> delegate, boolean allowReplacingDelegate) {

		int viewType = delegate.getItemViewType();

		if (!allowReplacingDelegate && delegates.get(viewType) != null) {
			throw new IllegalArgumentException("An AdapterDelegate is already registered for the viewType = "
					+ viewType + ". Already registered AdapterDelegate is " + delegates.get(viewType));
		}

		delegates.put(viewType, delegate);

		return this;
	}


	/**
	 * Removes only when the registered delegate for that type is this same instance, compared by
	 * reference; a different delegate with the same type stays.
	 */
	public AdapterDelegatesManager<T> removeDelegate(@NonNull AdapterDelegate<T> delegate) {

		AdapterDelegate<T> adapterDelegate = delegates.get(delegate.getItemViewType());
		if (adapterDelegate != null && adapterDelegate == delegate) {
			delegates.remove(delegate.getItemViewType());
		}

		return this;
	}

	/**
	 * Removes whatever is registered for the type; an unknown type changes nothing.
	 */
	public AdapterDelegatesManager<T> removeDelegate(int viewType) {

		delegates.remove(viewType);

		return this;
	}

	/**
	 * Tries delegates in ascending view type and the first that accepts wins, e.g. with types 4
	 * and 5 both accepting, 4 is returned; throws when none accepts.
	 */
	public int getItemViewType(@NonNull T item, int position) {
		int delegatesCount = delegates.size();
		for (int i = 0; i < delegatesCount; i++) {
			AdapterDelegate<T> delegate = delegates.valueAt(i);

			if(!delegate.isSpecialType()) {
				if (delegate.isForViewType(item, position)) {
					return delegate.getItemViewType();
				}
			}
		}

		throw new IllegalArgumentException("No AdapterDelegate added that matches position=" + position + " in data source");
	}

	/**
	 * Returns the live array, so changes made through it alter the registrations.
	 */
	public SparseArrayCompat<AdapterDelegate<T>> getDelegates() {
		return delegates;
	}

	/**
	 * Create, update and bind all throw NullPointerException when no delegate is registered for
	 * the type.
	 */
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		AdapterDelegate<T> delegate = delegates.get(viewType);
		if (delegate == null) {
			throw new NullPointerException("No AdapterDelegate added for ViewType " + viewType);
		}
		return delegate.onCreateViewHolder(parent);
	}

	public void onUpdateViewHolder(@NonNull RecyclerView.ViewHolder holder) {
		// Looks up by the holder's own view type, which was fixed when the holder was created.
		AdapterDelegate<T> delegate = delegates.get(holder.getItemViewType());
		if (delegate == null) {
			throw new NullPointerException("No AdapterDelegate added for ViewType " + holder.getItemViewType());
		}
		delegate.onUpdateViewHolder(holder);
	}

	public void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder viewHolder) {
		AdapterDelegate<T> delegate = delegates.get(viewHolder.getItemViewType());
		if (delegate == null) {
			throw new NullPointerException("No AdapterDelegate added for ViewType " + viewHolder.getItemViewType());
		}
		delegate.onBindViewHolder(items, position, viewHolder);
	}


}

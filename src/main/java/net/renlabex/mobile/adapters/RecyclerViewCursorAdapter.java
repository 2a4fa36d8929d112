/*
 * Shows cursor rows in a RecyclerView by mapping each row to a T through an ORMLite prepared
 * query, with native ad slots, an optional header, an optional footer and a single empty row mixed
 * in. getItemCount turns the row count into positions. getItemViewType, getItemId and
 * onBindViewHolder turn a position back into a cursor row by removing the header offset and then
 * the ad slots through adjustedPosition. Subclasses supply the view types, the binding and the
 * special-row rules. The cursor, its validity flag and its observer are shared state that
 * swapCursor and changeCursor replace together.
 */
package net.renlabex.mobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.facebook.common.internal.Sets;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.renlabex.mobile.app.RenlabexLog;

public abstract class RecyclerViewCursorAdapter<T> extends RecyclerView.Adapter {

	/**
	 * Used both as the view type when none could be resolved and as the row id column index when
	 * there is no cursor.
	 */
	public static final int INVALID_TYPE = -1;
	public static final int EMPTY_VIEW_SIZE = 1;
	/**
	 * Ad slots sit at positions 2, 11, 20 and so on: the first at FIRST_AD_POSITION, then one
	 * every REPEAT_AD_COUNTER positions.
	 */
	public static final int FIRST_AD_POSITION = 2;
	public static final int REPEAT_AD_COUNTER = 9;
	/**
	 * Both ad types are positive, which is how getItemViewType tells an ad slot from INVALID_TYPE.
	 */
	protected static final int VIEW_ADS = 9;
	protected static final int VIEW_NO_READY_ADS = 10;
	/**
	 * Created only when an ads manager is given, and it grows as fbAdsViewType fetches ads.
	 */
	protected List<NativeAd> mNativeAdList;
	/**
	 * Ad positions that fbAdsViewType has seen; being a set, asking again for the same slot does
	 * not add to it.
	 */
	protected Set<Integer> adsPositions = Sets.newHashSet();
	private NativeAdsManager nativeAdsManager;

	protected PreparedQuery<T> mQuery;
	protected Context mContext;
	protected Cursor mCursor;
	/**
	 * False while there is no cursor or after the cursor reports invalidation; counting, binding
	 * and type lookups check it.
	 */
	protected boolean mDataValid;
	private int mRowIdColumn;
	private DataSetObserver mDataSetObserver;

	public abstract boolean isFooterEnabled();
	protected abstract int getFooterType();
	protected abstract boolean hasHeaderView();
	protected abstract boolean isHeaderViewHolder(int position);
	protected abstract void updateView(Context context, RecyclerView.ViewHolder holder);
	protected abstract void bindView(Context context, RecyclerView.ViewHolder holder, int position, T item);
	protected abstract int getEmptyViewType();

	public abstract int getItemViewType(T item, int position);

	/**
	 * A null ads manager turns ad handling off: no slots are counted, positions map straight to
	 * rows and mNativeAdList stays null.
	 */
	public RecyclerViewCursorAdapter(Context context, Cursor c, PreparedQuery<T> query, NativeAdsManager nativeAdsMgr) {

		if (nativeAdsMgr != null) {
			nativeAdsManager = nativeAdsMgr;
			mNativeAdList = new ArrayList<>();
		}
		mQuery = query;
		mCursor = c;
		mContext = context;
		mDataValid = c != null;

		mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : INVALID_TYPE;
		mDataSetObserver = new NotifyingDataSetObserver();

		// The observer keeps mDataValid in step with the cursor and refreshes the list when the
		// cursor changes.
		if(mCursor != null) {
			mCursor.registerDataSetObserver(mDataSetObserver);
		}
	}

	/**
	 * Get the cursor object associated with the adapter.
	 *
	 * @return the cursor
	 */
	public Cursor getCursor() {
		return mCursor;
	}

	/**
	 * Returns 0 without a valid cursor, EMPTY_VIEW_SIZE for a cursor with no rows, and otherwise
	 * rows plus ad slots plus one for the footer.
	 */
	@Override
	public int getItemCount() {
		if (mDataValid && mCursor != null) {
			int size = mCursor.getCount();
			if (size > 0) {
				// The ad slots come on top of the rows: count up to the last row's position, past an
				// ad slot that the last row follows.
				int rows = size;
				// Example with 11 rows: sizes 11 and 12 still map their last position below row
				// 10, and 13 maps position 12 to row 10, giving rows 0-1, an ad at 2, rows 2-9, an
				// ad at 11 and row 10. With 3 rows the second test adds the slot at 2 so row 2
				// lands on 3; with 2 rows nothing is added.
				while (nativeAdsManager != null && (adjustedPosition(size - 1) < rows - 1
						|| shouldReturnAd(size - 1) && adjustedPosition(size) == rows - 1))
					size++;
				return isFooterEnabled() ? size + 1 : size;
			}

			return EMPTY_VIEW_SIZE;
		}
		return 0;
	}

	/**
	 * In this implementation, return the row id as item id for via the cursor
	 * referenced by this adapter
	 */
	@Override
	public long getItemId(final int position) {
		// Empty, footer, header and ad slots get ids at the bottom of the long range, one per position.
		if (isEmptyList() || (isFooterEnabled() && position == getItemCount() - 1) || isHeaderViewHolder(position)
				|| (nativeAdsManager != null && !hasHeaderView() && shouldReturnAd(position))) {
			// An ad slot takes this path only when hasHeaderView is false; with a header the
			// position falls through to the row mapping below.
			return Long.MIN_VALUE + position;
		}
		// The header is removed before the ad correction, e.g. without a header position 4 reads
		// row 3.
		int row = adjustedPosition(hasHeaderView() ? position - 1 : position);
		if (mDataValid && mCursor != null && mCursor.moveToPosition(row)) {
			return mCursor.getLong(mRowIdColumn);
		} else {
			// 0 is returned when the cursor is invalid or the row is out of range.
			return 0;
		}
	}

	@Override
	public void setHasStableIds(final boolean hasStableIds) {
		// The argument is ignored, so RecyclerView always keys holders by getItemId.
		super.setHasStableIds(true);
	}

	/**
	 * Empty, footer and header rows are refreshed through updateView instead of binding a cursor
	 * row.
	 */
	public void updateSpecialViewHolder(RecyclerView.ViewHolder holder){
		updateView(mContext, holder);
	}

	/**
	 * Maps the row the cursor currently sits on, so the caller must position it first; bindView
	 * gets the holder's adapter position, not the cursor row.
	 */
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		try {
			T item = mQuery.mapRow(new AndroidDatabaseResults(cursor, null));
			int position = holder.getAdapterPosition();
			bindView(mContext, holder, position, item);
		} catch (SQLException e) {
			// A row that fails to map is logged and left unbound.
			RenlabexLog.errorIfEnabled(getClass().getName(), e.toString());
		}

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		if(isEmptyList() || (isFooterEnabled() && position == getItemCount() - 1) || isHeaderViewHolder(position)) {
			updateSpecialViewHolder(holder);
		}
		else {

			if(hasHeaderView())
				position = position - 1;

			if(!mDataValid) {
				throw new IllegalStateException("this should only be called when the cursor is valid");
			}
			// adjustedPosition skips the ad slots up to this position, e.g. position 12 reads row
			// 10.
			if(!mCursor.moveToPosition(adjustedPosition(position))) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
			onBindViewHolder(holder, mCursor);
		}
	}

	@Override
	public int getItemViewType(int position) {
		int returnType = INVALID_TYPE;
		int itemCount = getItemCount();

		// An empty valid cursor is shown as the empty view.
		if (isEmptyList()) {
			returnType = getEmptyViewType();
		}
		else {
			if (nativeAdsManager != null) {

				Log.i("RecyclerViewCursor", "nativeAdsManager.getUniqueNativeAdCount() >>> "+nativeAdsManager.getUniqueNativeAdCount()+" position: "+position);

				// fbAdsViewType returns INVALID_TYPE for ordinary positions, so any positive
				// result means an ad slot.
				returnType = fbAdsViewType(position);
				if(returnType > 0) {
					return returnType;
				}
			}
			else {
				Log.i("RecyclerViewCursor", "nativeAdsManager NULL :S !!!");
			}

			boolean showFooter = isFooterEnabled() && position == itemCount - 1;
			if (showFooter) {
				returnType = getFooterType();
			}
			else {
				// Example: position 5 maps to row 4, past the ad at 2.
				position = adjustedPosition(position);
				returnType = getRegularItemViewType(position);
			}
		}

		return returnType;
	}

	/**
	 * Needs a non-null ads manager. For an ad slot whose ads are loaded it records the position
	 * and fetches the next ad when the list is empty or holds no more ads than recorded positions.
	 * While ads are not loaded it starts a load. Other positions get INVALID_TYPE.
	 */
	public int fbAdsViewType(int position) {

		int returnType = INVALID_TYPE;

		if (shouldReturnAd(position) && nativeAdsManager.isLoaded()) {
			Log.i("RecyclerViewCursor", "VIEW_ADS type");
			if(mNativeAdList.size() == 0 || (adsPositions.size() >= mNativeAdList.size())) {
				mNativeAdList.add(nativeAdsManager.nextNativeAd());
			}
			adsPositions.add(position);
			returnType = VIEW_ADS;
		}
		else if(shouldReturnAd(position) && !nativeAdsManager.isLoaded()) {
			Log.i("RecyclerViewCursor", "VIEW_NO_READY_ADS type");
			nativeAdsManager.loadAds();
			adsPositions.add(position);
			returnType = VIEW_NO_READY_ADS;
		}
		return returnType;
	}

	/**
	 * Past position 2 it subtracts (position - 2) / 9 + 1 slots: position 3 gives row 2 and 12
	 * gives row 10; values up to 2 are unchanged.
	 */
	public int adjustedPosition(int position) {

		Log.w("RecyclerViewCursor", "ADJUSTED position: "+position);
		if(position > FIRST_AD_POSITION && nativeAdsManager != null) {
			int correction = (position - FIRST_AD_POSITION)/REPEAT_AD_COUNTER + 1;
			Log.w("RecyclerViewCursor", "position correction: "+(position - correction));
			return position - correction;
		}
		return position;
	}

	/**
	 * Adds the count computed from the given value, e.g. 3 becomes 4 and 11 becomes 13; values up
	 * to 2 are unchanged.
	 */
	public int originalPosition(int position) {

		Log.w("RecyclerViewCursor", "ADJUSTED position: "+position);
		if(position > FIRST_AD_POSITION && nativeAdsManager != null) {
			int correction = (position - FIRST_AD_POSITION) / REPEAT_AD_COUNTER + 1;
			Log.w("RecyclerViewCursor", "originalPosition: " + (position + correction));
			return position + correction;
		}
		return position;

	}

	/**
	 * True for 2, 11, 20 and so on; positions 0 and 1 never match.
	 */
	protected boolean shouldReturnAd(int position) {

		return position == FIRST_AD_POSITION ||
				(position > 0 && (position - FIRST_AD_POSITION) % REPEAT_AD_COUNTER == 0);
	}

	/**
	 * Takes a cursor row, not an adapter position, and leaves the cursor on that row; throws
	 * IllegalStateException for an invalid cursor or an out-of-range row, and returns INVALID_TYPE
	 * if mapping fails.
	 */
	protected int getRegularItemViewType(int position) {

		int returnType = INVALID_TYPE;
		try {
			if(!mDataValid) {
				throw new IllegalStateException("this should only be called when the cursor is valid");
			}
			if(!mCursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}

			T item = mQuery.mapRow(new AndroidDatabaseResults(mCursor, null));
			returnType = getItemViewType(item, position);
		} catch (SQLException e) {
			RenlabexLog.errorIfEnabled(getClass().getName(), e.toString());
		}

		return returnType;
	}

	/**
	 * True when the count is the single placeholder row and the cursor has no rows to show.
	 */
	protected boolean isEmptyList() {
		return getItemCount() == EMPTY_VIEW_SIZE && (!mDataValid || mCursor == null || mCursor.getCount() == 0);
	}


	/**
	 * Unlike swapCursor it closes the previous cursor; passing the current cursor closes nothing,
	 * since swapCursor then returns null.
	 */
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if(old != null) {
			old.close();
		}
	}

	/**
	 * Returns the previous cursor unclosed, so the caller owns it; moves the observer to the new
	 * cursor, rereads the _id column and refreshes the whole list, and a null cursor marks the
	 * data invalid.
	 */
	public Cursor swapCursor(Cursor newCursor) {

		if(newCursor == mCursor) {
			return null;
		}

		Cursor oldCursor = mCursor;
		if(oldCursor != null && mDataSetObserver != null) {
			oldCursor.unregisterDataSetObserver(mDataSetObserver);
		}


		mCursor = newCursor;
		if(mCursor != null) {
			if(mDataSetObserver != null) {
				mCursor.registerDataSetObserver(mDataSetObserver);
			}

			mRowIdColumn = mCursor.getColumnIndex("_id");
			mDataValid = true;
			notifyDataSetChanged();
		} else {
			mRowIdColumn = INVALID_TYPE;
			mDataValid = false;
			notifyDataSetChanged();
		}

		return oldCursor;
	}

	/**
	 * A change marks the data valid and an invalidation marks it invalid; both redraw the full
	 * list.
	 */
	private class NotifyingDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			super.onChanged();
			mDataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			mDataValid = false;
			notifyDataSetChanged();
		}
	}

}

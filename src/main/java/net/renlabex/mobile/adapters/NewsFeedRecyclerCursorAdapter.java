/*
 * Feed adapter that adds an onboarding suggestions row at position 0 and an extra feed image row
 * on top of the inherited cursor rows. The suggestions row counts as the header, which shifts
 * every cursor row down by one and turns off ad slots while it shows. getItemCount,
 * getItemViewType, hasHeaderView and isHeaderViewHolder all ask the same live check, so they agree
 * on any call.
 */
package net.renlabex.mobile.adapters;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.facebook.ads.NativeAdsManager;
import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.adapters.adapterdelegates.shouts.OnBoardingFeedImageDelegateShoutAdapter;
import net.renlabex.mobile.adapters.adapterdelegates.shouts.OnBoardingSuggestionsListDelegateShoutAdapter;
import net.renlabex.mobile.preferences.UserPreferences;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.UserInfo;

public class NewsFeedRecyclerCursorAdapter<T extends AbstractShout> extends ShoutRecyclerViewCursorAdapter<T> {

	public NewsFeedRecyclerCursorAdapter(FragmentActivity activity, Cursor cursor, PreparedQuery<T> query, RecyclerView recyclerView, NativeAdsManager nativeAdsManager) {
		super(activity, cursor, query, recyclerView, nativeAdsManager);

		// Type 8 has to match the literal that getItemViewType returns for the suggestions row.
		OnBoardingSuggestionsListDelegateShoutAdapter suggestionDelegate = new OnBoardingSuggestionsListDelegateShoutAdapter(activity, 8);
		suggestionDelegate.setAdapter(this);
		addDelegate(suggestionDelegate);

		// Registered under type 3; getItemCount reserves a row for it when there are no shouts.
		OnBoardingFeedImageDelegateShoutAdapter boardingFeedImageDelegateShoutAdapter = new OnBoardingFeedImageDelegateShoutAdapter(activity, 3);
		boardingFeedImageDelegateShoutAdapter.setAdapter(this);
		addDelegate(boardingFeedImageDelegateShoutAdapter);
	}

	/**
	 * Starts from 8, the suggestions type, which positions other than 0 keep when there are no
	 * shouts.
	 */
	@Override
	public int getItemViewType(int position) {

		int returnViewType = 8;
		int itemCount = getItemCount();

		boolean hasShouts = hasShouts();
		boolean showFooter = isFooterEnabled() && position == itemCount - 1;

		if(hasShouts) {
			if(showFooter) {
				returnViewType = getFooterType();
			}
			else {
				// While the suggestions row shows, later positions map to the row one above with
				// no ad slots, e.g. position 3 reads row 2.
				if(showOnBoardingSuggestionsItem()) {
					if(position == 0) {
						returnViewType = 8;
					}
					else {
						returnViewType = getRegularItemViewType(position - 1);
					}
				}
				else {

					// mNativeAdList is non-null only when an ads manager reached the base
					// constructor; non-ad positions fall back to the row after the ad correction.
					if (mNativeAdList != null) {

						Log.i("NewsFeedRecyclerCursor", "mNativeAdList.size() >>> "+mNativeAdList.size()+" position: "+position);

						returnViewType = fbAdsViewType(position);
						if (returnViewType <= 0) {
							returnViewType = getRegularItemViewType(adjustedPosition(position));
						}
					}
					else {
						position = adjustedPosition(position);
						returnViewType = getRegularItemViewType(position);
					}
				}
			}
		}
		else{
			// Without shouts only position 0 gets the empty view type.
			if(position == 0) {
				returnViewType = getEmptyViewType();
			}
		}

		return returnViewType;
	}

	/**
	 * The base getItemCount calls this too, so no ad slots are counted while the suggestions row
	 * shows.
	 */
	@Override
	public int adjustedPosition(int position) {
		// Binding must map rows as getItemViewType does: no ad slots while the suggestions row shows.
		return showOnBoardingSuggestionsItem() ? position : super.adjustedPosition(position);
	}

	/**
	 * The base class shifts bindings and ids down by one while this is true.
	 */
	@Override
	protected boolean hasHeaderView() {
		return showOnBoardingSuggestionsItem();
	}

	/**
	 * Recomputed on every call, not cached; shown when the preference is on and the user follows
	 * fewer than 5, e.g. 4 shows it and 5 hides it, and missing user info or stats hide it.
	 */
	private boolean showOnBoardingSuggestionsItem(){
		boolean showNux = false;

		UserPreferences preferences = UserPreferences.getInstance(getActivity());
		if(preferences.isShowOnboardingSuggestions()){

			UserInfo userInfo = SessionManager.getInstance().getUserInfo();
			if(userInfo != null && userInfo.getUserStats() != null)
				if(userInfo.getUserStats().getFollowings() < 5)
					showNux =  true;
		}
		return showNux;
	}

	private boolean showOnBoardingFeedImageItem(){
		return !hasShouts();
	}

	private boolean hasShouts(){
		// The parent reports 1 for an empty cursor and for one row without the footer, so the
		// cursor's own count decides.
		return mDataValid && mCursor != null && mCursor.getCount() > 0;
	}

	@Override
	protected boolean isHeaderViewHolder(int position) {

		if(showOnBoardingSuggestionsItem()) {
			if(position == 0)
				return true;
		}

		return false;
	}

	/**
	 * Example: an inherited count of 0 becomes 1 for the feed image row, and 2 with the
	 * suggestions row; the single empty row from an empty cursor is not extended.
	 */
	@Override
	public int getItemCount() {
		int itemCount = super.getItemCount();

		//We evaluate if the BoardingFeedImageDelegate will be show
		if(itemCount != EMPTY_VIEW_SIZE){
			if(showOnBoardingFeedImageItem())
				itemCount++;
		}

		if(showOnBoardingSuggestionsItem()){
			return itemCount + 1;
		}

		return itemCount;
	}

}

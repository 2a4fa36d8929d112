/*
 * Callback that receives the clicked view and the model item it shows.
 */
package net.renlabex.mobile.adapters;

import android.view.View;

public interface OnRecyclerViewItemClickListener<Model> {

	void onItemClick(View view, Model model);

}

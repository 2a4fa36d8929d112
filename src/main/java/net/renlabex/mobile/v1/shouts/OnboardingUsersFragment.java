/*
 * Fragment that shows the onboarding suggested-users screen by inflating its layout in
 * onCreateView.
 */
package net.renlabex.mobile.v1.shouts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.db.dto.Owner;

public class OnboardingUsersFragment extends Fragment {
    private static final String TAG = PopularShoutsFragment.class.getSimpleName();

    private List<View> views = null;
    private List<Owner> suggestedUsers = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
                             Bundle savedInstanceState) {
        // Inflated with no parent and attachToRoot false, so the layout root's own layout_
        // attributes are not applied; the view is sized once the fragment's container adds it.
        View contentView = inflater.inflate(R.layout.onboarding_users_suggestions_fragment, null,
                                                false);

        return contentView;
    }


}

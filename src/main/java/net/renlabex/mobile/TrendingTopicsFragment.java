/*
 * Lists topic strings in a vertical RecyclerView, fetched by FriendsLoadTask each time the view is
 * created. On success the progress view is hidden and a new adapter is built over the returned
 * list. Item clicks are passed on to the host activity, which must implement
 * OnTopicSelectedListener. On failure only a log line is written and the progress view stays
 * visible.
 */
package net.renlabex.mobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.renlabex.mobile.adapters.TrendingTopicsAdapter;
import net.renlabex.mobile.tasks.FriendsLoadTask;

public class TrendingTopicsFragment extends Fragment implements TrendingTopicsAdapter.OnItemClickListener, FriendsLoadTask.FriendsCallback {

    private static final String TAG = TrendingTopicsFragment.class.getSimpleName() ;

    private RecyclerView recyclerView;
    private OnTopicSelectedListener listener;
    private TrendingTopicsAdapter adapter;
    private ArrayList<String> topics;
    private View progressView;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment TrendingTopicsFragment.
     */
    public static TrendingTopicsFragment newInstance() {
        TrendingTopicsFragment fragment = new TrendingTopicsFragment();
        return fragment;
    }

    public TrendingTopicsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_trending_topics, null);



        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressView = rootView.findViewById(R.id.progressBar);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        loadTopics();

        return rootView;
    }

    public void showTopics() {
        Log.d(TAG, "Fetch was success");
        // A new adapter is built over the list received in onSuccess, so clicked positions index
        // that same list.
        adapter = new TrendingTopicsAdapter(topics, this);
        recyclerView.setAdapter(adapter);
    }

    public interface OnTopicSelectedListener {
        void onTopicSelected(String topic);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a RuntimeException
        // instead of at the first click.
        if (context instanceof OnTopicSelectedListener) {
            listener = (OnTopicSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep the detached activity.
        listener = null;
    }

    public void loadTopics() {
        new FriendsLoadTask(this).execute();
    }

    /**
     * Trending topics success
     * @param topics
     */
    @Override
    public void onSuccess(ArrayList<String> topics) {
        this.topics = topics;
        progressView.setVisibility(View.GONE); //Hide

        //Show topics
        showTopics();
    }

    /**
     * Trending topics failure
     */
    @Override
    public void onFailure() {
        Log.d(TAG, "On failure");
    }


    /**
     * Propagates onclick events to the containing activity
     * @param view
     * @param position
     */
    @Override
    public void onItemClick(View view, int position) {
        // Position indexes the same list given to the adapter; a click before onSuccess would find
        // topics null.
        String topic = topics.get(position);
        Log.d(TAG, "Hashtag Clicked: " + topic);
        listener.onTopicSelected(topic);
    }
}

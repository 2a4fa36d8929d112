/*
 * Shows one shout whose id and type come from the fragment arguments; subclasses supply the views
 * through updateViews and may replace the layout. onCreate loads the shout from the database,
 * onViewCreated binds it and starts the detail service with the same arguments, and binding copies
 * its counters and attachment URL into fields. While resumed, a receiver for "SHOUT_DETAIL_RELOAD"
 * looks the shout up again, and if it is gone or deleted the handler closes the screen with a
 * result. The host context must implement ShoutDetailListener.
 */
package net.renlabex.mobile.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.ShoutDetailActivity;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.types.AttachmentSizeType;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.detail.ShoutDetailLogTag;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.media.ShoutType;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.ShoutDetailService;
import net.renlabex.mobile.v1.utils.AttachmentHolder;
import net.renlabex.mobile.v1.utils.IntentRequest;

public abstract class ShoutDetailFragment extends Fragment implements AttachmentHolder {

    /**
     * The tag is ShoutDetailLogTag's simple name, so this fragment's log lines appear under that
     * name rather than its own.
     */
    private static final String LOG_TAG = ShoutDetailLogTag.class.getSimpleName();

    /**
     * Stays null when no DAO exists for the type, no row matches the id, or the query throws;
     * bindShout then does nothing.
     */
    protected AbstractShout shout;
    private String shoutId;
    protected ShoutDetailListener listener;
    private ShoutType shoutType;
    private AttachmentSizeType attachmentSizeType;
    private String attachmentFullUrl;

    protected boolean shouldShowCounters = true;
    protected View rootView = null;

    /**
     * These counters are copied from the shout on bind and then changed only locally by the like
     * and reshout callbacks below; the shout itself is not updated.
     */
    private Integer likes;
    private Integer replies;
    private Integer forwards;

    /**
     * Overwrites shoutId with the broadcast's id before the lookup, so a reload for another id
     * checks that shout instead.
     */
    private BroadcastReceiver shoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    shoutId = extras.getString("id");

                    AbstractShout auxShout = findShoutById(shoutType, shoutId);
                    if (auxShout == null || auxShout.isDeleted()) {
                        // Message 1 is posted rather than handled inline, so the back navigation
                        // runs in handleMessage on the handler's looper.
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    };

    // Use a Handler to perform back operation on UI thread
    private Handler handler = new Handler() {
        // Created with the no-argument constructor, the handler uses the looper of the thread that
        // builds the fragment.
        @Override
        public void handleMessage(Message msg) {
            // Both cases read the id from the arguments, not the id the receiver stored, and only
            // differ in the intent action: 1 gives INVALID_SHOUT, 2 gives REMOVE_SHOUT.
            if (msg.what == 1) {

                if (getArguments() != null) {
                    String shoutId2 = getArguments().getString("id");
                    broadcastShoutEvent(shoutId2, "INVALID_SHOUT");
                }

            } else if (msg.what == 2) {

                if (getArguments() != null) {
                    String shoutId2 = getArguments().getString("id");
                    broadcastShoutEvent(shoutId2, "REMOVE_SHOUT");
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be present with "id" and "FRAGMENT_ENUM"; a missing SHOULD_SHOW_COUNTERS
        // reads as false.
        shoutId = getArguments().getString("id");
        shoutType  = (ShoutType) getArguments().get("FRAGMENT_ENUM");
        shouldShowCounters = getArguments().getBoolean("SHOULD_SHOW_COUNTERS");

        try {
            // Builds a query for the first row whose "id" column equals shoutId; a SQLException is
            // only logged.
            final ShoutDao dao = shoutType.getShoutDao();
            if (dao != null) {
                final QueryBuilder queryBuilder = dao.queryBuilder();
                final Where where = queryBuilder.where();
                where.eq("id", shoutId);

                this.shout = (AbstractShout) queryBuilder.queryForFirst();
            }
        } catch (final SQLException sqlException) {
            Log.e(LOG_TAG, sqlException.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.rootView = createContentView(inflater, container);
        return rootView;
    }

    /**
     * Inflates without attaching (false) because the view returned from onCreateView is added to
     * the container by the fragment manager.
     */
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.new_shoutdetail, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // forceUpdate is true here so updateViews runs once the view exists; the service starts
        // even when the shout was not found.
        this.bindShout(shout, true);
        this.startDetailService();
    }

    private void startDetailService() {
        // Start the Detail Services
        Intent intent = new Intent(this.getActivity(), ShoutDetailService.class);
        // The service receives the same bundle this fragment was created with, so it sees the same
        // id and type.
        intent.putExtras(getArguments());
        final IntentRequest ir = new IntentRequest(intent, 10, false);
        ServiceScheduler.getInstance().launchService(ir);
    }

    /**
     * Looks up by the type's shout class and returns the first match; any exception is printed and
     * treated as not found, which the receiver handles like a deleted shout.
     */
    private <T extends AbstractShout> AbstractShout findShoutById(ShoutType shoutType, String id) {
        AbstractShout result = null;
        try {
            List<? extends AbstractShout> shout = DB.imageInfoDao().getShoutDao(shoutType.getShoutClass()).queryForEq("id", id);
            if (shout.size() > 0) {
                result = shout.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    protected abstract void updateViews();

    /**
     * Stores the shout first, so callers passing null also clear the field.
     */
    private void bindShout(final AbstractShout shout, final boolean forceUpdate) {
        this.shout = shout;

        if (this.shout != null) {
            if (forceUpdate) {
                updateViews();
            }

            updateCounters();

            applyAttachmentUrl();
        }
    }

    private void updateCounters() {
        this.likes = this.shout.getLikes();
        this.replies = this.shout.getReplies();
        this.forwards = this.shout.getForwards();

        refreshCounterViews();
    }

    private void refreshCounterViews() {

    }

    /**
     * Both positions read the same "position" argument and return -1 when it is absent.
     */
    @Override
    public int getPosition() {
        final Bundle arguments = this.getArguments();
        return arguments.getInt("position", -1);
    }

    @Override
    public int getAdapterPosition() {
        final Bundle arguments = this.getArguments();
        return arguments.getInt("position", -1);
    }

    public void incrementForwards() {
        this.forwards++;
    }
    public void incrementLikes() {
        this.likes++;

    }

    /**
     * Builds an intent whose action is the event name with position and id, gives it to a
     * ShoutDetailActivity host as result code 1 and presses back; other hosts get nothing.
     */
    private void broadcastShoutEvent(final String SHOUT_ID, String event) {
        final Intent intent = new Intent(event);
        intent.putExtra("position", this.getPosition());
        intent.putExtra("id", SHOUT_ID);

        if (this.getActivity() instanceof ShoutDetailActivity) {
            final ShoutDetailActivity shoutDetailActivity = (ShoutDetailActivity) this.getActivity();
            shoutDetailActivity.setDetailResult(1, intent);
            shoutDetailActivity.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registration in onResume, so reload broadcasts reach the
        // fragment only while it is resumed.
        unregisterShoutReceiver();
    }

    @Override
    public void onStop() {
        RenlabexLog.info(LOG_TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        RenlabexLog.info(LOG_TAG, "onResume");
        super.onResume();
        registerShoutReceiver();
    }

    private void registerShoutReceiver() {
        BroadcastHelper.register(getActivity(), shoutReceiver, "SHOUT_DETAIL_RELOAD");
    }

    private void unregisterShoutReceiver() {
        BroadcastHelper.unregister(getActivity(), shoutReceiver);
    }

    @Override
    public void updateViewAsLiked() {
        incrementLikes();
        refreshCounterViews();
    }

    @Override
    public void updateViewAsUnliked() {
        // Likes and forwards can go below their stored values; there is no lower bound.
        this.likes--;
        refreshCounterViews();
    }

    @Override
    public void updateViewAsReshouted() {
        incrementForwards();
        refreshCounterViews();
    }

    @Override
    public void updateViewAsUnreshouted() {
        this.forwards--;
        refreshCounterViews();
    }

    private void applyAttachmentUrl() {
        // Requires shout to be non-null, which bindShout ensures before calling this.
        setAttachmentFullUrl(shout.getAttachmentFullUrl());
    }

    @Override
    public void setAttachmentFullUrl(String attachmentFullUrl) {
        this.attachmentFullUrl = attachmentFullUrl;
    }

    @Override
    public String getAttachmentFullUrl() {
        return attachmentFullUrl;
    }

    @Override
    public void setAttachmentSizeType(AttachmentSizeType sizeType) {
        // Only stored; nothing shown in this class reads it back.
        attachmentSizeType = sizeType;
    }

    @Override
    public void updateViewAttachmentSizeIndicator(final int sizeDrawableResId, String actualSize) {
    }

    @Override
    public String getOpenGraphImageLink() {
        return null;
    }

    @Override
    public void updateOgImagePhoto(int res, String url) {

    }

    public AbstractShout getShout() {
        return shout;
    }

    public interface ShoutDetailListener {
        void onDetailChanged();

        void onAttachmentClick();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host not implementing ShoutDetailListener fails here with a RuntimeException at
        // attach time.
        if (context instanceof ShoutDetailListener) {
            listener = (ShoutDetailListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onContentRefreshed() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        listener = null;
    }
}

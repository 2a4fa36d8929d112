/*
 * Shows one shout in detail: the shout is read from local storage by the "id" and "FRAGMENT_ENUM"
 * arguments, drawn at once, and a ShoutDetailService request is started with the same arguments so
 * that newer data can arrive later. A "SHOUT_DETAIL_RELOAD" broadcast re-reads the row and
 * refreshes the buttons, counters and attachment URL. Like, reshout and delete actions run
 * background tasks. A missing or deleted row, or a finished delete, is passed back to a
 * ShoutDetailActivity host as its result before the screen closes. Subclasses supply
 * onShoutUpdated and may swap the layout through createShoutView.
 */
package net.renlabex.mobile.v1.shouts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.renlabex.mobile.HashtagActivity;
import net.renlabex.mobile.ProfileActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.ShoutDetailActivity;
import net.renlabex.mobile.utils.AnalyticsCallback;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.task.LikeShoutTask;
import net.renlabex.mobile.v1.task.ReshoutTask;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.media.ShoutType;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.ShoutDetailService;
import net.renlabex.mobile.v1.shout2.ShoutModifier;
import net.renlabex.mobile.v1.utils.AttachmentHolder;
import net.renlabex.mobile.v1.utils.ClickableSpanMovementMethod;
import net.renlabex.mobile.v1.utils.IntentRequest;
import net.renlabex.mobile.v1.utils.LinkedNamesTextView;
import net.renlabex.mobile.v1.utils.PicassoUrlImageParser;
import net.renlabex.mobile.v1.utils.TextLinkListener;
import net.renlabex.mobile.v1.utils.TimeUtils;

/**
 * Abstract base for the detail screen; it also hands its position and attachment URL to the like
 * and reshout tasks as AnalyticsCallback and AttachmentHolder.
 */
public abstract class ShoutDetailFragment extends Fragment implements AnalyticsCallback, AttachmentHolder 
{
    private final static String LOG_TAG = ShoutDetailFragment.class.getSimpleName();
    protected View rootView = null;
    private LinkedNamesTextView shoutTextView;
    private TextView ownerView;
    private ImageView ownerAvatar;
    private TextView timestampView;
    private TextView viaView;
    private TextView viaDummyView;
    private TextView likeCounter;
    private TextView commentCounter;
    private TextView reshoutCounter;
    private ImageView reshoutButton;
    private ImageView likeButton;
    private View reshoutHolder;
    private View likeHolder;
    private PicassoUrlImageParser avatarImageGetter;
    private View shareButton;
    private View headerMenu;
    private View headerMenuTapArea;

    /**
     * Built in onViewCreated and handed to LikeShoutTask and ReshoutTask.
     */
    private Handler uiHandler;

    /**
     * Counter values copied from the shout by loadCounts; updateCounters writes them to the three
     * counter views.
     */
    private Integer likes;
    private Integer replies;
    private Integer forwards;
    /**
     * Created in onViewCreated, registered in onResume and unregistered in onPause, so it only
     * gets reloads while the fragment is resumed.
     */
    private BroadcastReceiver shoutReceiver;

    /**
     * Kept so that ownerClickListener can reach a Context for starting the profile screen.
     */
    private LayoutInflater inflater;

    private String attachmentFullUrl;

    protected AbstractShout shout;

    /**
     * Starts as the "id" argument, but the reload receiver overwrites it with the id carried by
     * each broadcast, and later deletes and reshouts use that value.
     */
    private String shoutId;

    /**
     * Selects which shout class, and so which DAO, findShout queries.
     */
    private ShoutType fragmentType;

    public ShoutDetailFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets up the options menu here, after the host activity exists.
        super.onActivityCreated(savedInstanceState);

        // Indico a la actividad que vamos a
        // definir un item en el menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before anything else because ownerClickListener later uses this inflater's
        // Context.
        this.inflater = inflater;

        Log.d(LOG_TAG, "Shout Detail on create");

        //Creo la vista que se va a devolver.
        rootView = createShoutView(inflater, container);

        //Espacio para el like
        likeHolder = rootView.findViewById(R.id.shoutlist_like_holder);

        //Espacio para el reshout
        reshoutHolder = rootView.findViewById(R.id.shoutlist_reshout_holder);

        //Espacio para el share
        shareButton = rootView.findViewById(R.id.shout_share);

        //Nick del usuario
        ownerView = (TextView) rootView.findViewById(R.id.shoutlist_owner);

        //Nick del usuario de via
        viaView = (TextView) rootView.findViewById(R.id.shoutlist_via);

        viaDummyView = (TextView) rootView.findViewById(R.id.shoutlist_via_dummy);
        //Avatar de usuario
        ownerAvatar = (ImageView) rootView.findViewById(R.id.shoutlist_owner_avatar);

        //Contenido del shout
        shoutTextView = (LinkedNamesTextView) rootView.findViewById(R.id.shoutdetail_shout);

        //Timestamp
        timestampView = (TextView) rootView.findViewById(R.id.shoutlist_timestamp);

        //Reshout Button
        reshoutButton = (ImageView) rootView.findViewById(R.id.shoutlist_reshout);

        //Like Button
        likeButton = (ImageView) rootView.findViewById(R.id.shoutlist_like);

        likeCounter = (TextView) rootView.findViewById(R.id.shoutlist_like_counter);

        commentCounter = (TextView) rootView.findViewById(R.id.shoutlist_comment_counter);

        reshoutCounter = (TextView) rootView.findViewById(R.id.shoutlist_reshout_counter);

        headerMenu = rootView.findViewById(R.id.shoutdetail_header_menu);
        headerMenuTapArea = rootView.findViewById(R.id.shoutdetail_header_menu_tap_area);

        // The highlight colour is used only for link spans; plain body text is forced to black.
        int highlightColor = App.getInstance().getResources().getColor(R.color.blue_renlabex);

        shoutTextView.setTextColor(Color.BLACK);
        shoutTextView.setLinkTextColor(highlightColor);
        shoutTextView.setSingleLine(false);

        return rootView;
    }

    /**
     * Hook for subclasses that need a different layout; whatever they inflate must still contain
     * every view id looked up in onCreateView.
     */
    protected View createShoutView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.shoutdetail, container, false);
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // A no-argument Handler binds to the Looper of the calling thread, here the main thread,
        // so task callbacks posted through it reach the views.
        uiHandler = new Handler();

        // Needs shoutTextView, so it has to follow onCreateView; it resolves images inside the
        // shout's HTML body.
        avatarImageGetter = new PicassoUrlImageParser(getActivity(), shoutTextView);

        //Obtengo y seteo el shoutId
        shoutId = getArguments().getString("id");
        fragmentType = (ShoutType) getArguments().get("FRAGMENT_ENUM");


        // The cached copy is drawn at once with isFirstTime true, so the owner, body and subclass
        // hook are bound only here; the service then fetches fresh data.
        showShout(findShout(fragmentType, shoutId), true);

        startShoutDetailService();

        // The check follows showShout because it needs the shout field; if the row is not cached
        // yet, the menu stays hidden even for the owner.
        if (!isOwnShout()) {
            headerMenu.setVisibility(View.INVISIBLE);
        }

        headerMenuTapArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-checked at click time so the menu opens only if the loaded shout belongs to
                // the signed-in user.
                if (isOwnShout()) {
                    showShoutMenu(headerMenu, shout);
                }
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the shout's canonical text through a system chooser titled with the
                // reshout label; nothing happens while no shout is loaded.
                if (shout != null) {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shout.getCanonical());
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.reshout_btn)));
                }
            }

        });

        // Only creates the receiver; registration waits for onResume.
        registerShoutReceiver();
    }

    /**
     * True only inside a ShoutDetailActivity host, while logged in, when the session nick equals
     * the original owner's nick (not the reshouter's) and every value on the way is non-null.
     */
    private boolean isOwnShout() {
        return getActivity() != null &&
                getActivity() instanceof ShoutDetailActivity &&
                SessionManager.getInstance().isLoggedIn() &&
                SessionManager.getInstance().getNick() != null &&
                shout != null &&
                shout.getOwner() != null &&
                shout.getOwner().getNick() != null &&
                SessionManager.getInstance().getNick().equals(shout.getOwner().getNick());
    }

    /**
     * Shows a popup with only the delete action, which opens the delete confirmation.
     */
    private void showShoutMenu(View view, final AbstractShout shout) {
        PopupMenu popup = new PopupMenu(getActivity(), view);

        // Reflection on the popup's private "mPopup" helper forces menu icons to show; if any step
        // throws, the trace is printed and the menu appears without icons.
        Object menuHelper = null;
        try {
            Field fMenuHelper = popup.getClass().getDeclaredField("mPopup");
            fMenuHelper.setAccessible(true);
            menuHelper = fMenuHelper.get(popup);
            menuHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class).invoke(menuHelper, true);
        } catch (Exception ex) {

            ex.printStackTrace();

        }
        popup.getMenuInflater().inflate(R.menu.shoutdetail_shout_header_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;

                switch (item.getItemId()) {
                    case R.id.delete_shout:
                        confirmDeleteShout(getActivity());
                        handled = true;
                        break;
                }
                return handled;

            }
        });
        popup.show();

        // After the popup is shown, its inner list popup is shifted by its own width minus the
        // anchor width, so the right edges line up; e.g. a 300 px list on a 48 px anchor gets
        // offset -252, and it is shown again to apply the change.
        if (menuHelper != null) {
            try {
                Field fListPopup = menuHelper.getClass().getDeclaredField("mPopup");
                fListPopup.setAccessible(true);
                Object listPopup = fListPopup.get(menuHelper);
                Class<?> listPopupClass = listPopup.getClass();

                int xOffset = (Integer) listPopupClass.getDeclaredMethod("getWidth").invoke(listPopup);
                listPopupClass.getDeclaredMethod("setHorizontalOffset", Integer.TYPE).invoke(listPopup, -xOffset + view.getWidth());
                listPopupClass.getDeclaredMethod("show").invoke(listPopup);

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }
    }

    private void startShoutDetailService() {
        Intent intent = new Intent(getActivity(), ShoutDetailService.class);
        intent.putExtras(getArguments());
        // Passes every fragment argument on to the service, so it sees the same id and type as
        // this fragment.
        ServiceScheduler.getInstance().launchService(new IntentRequest(intent, 10, false));
    }

    private void registerShoutReceiver() {
        shoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The broadcast's "id" replaces the shoutId field. A row that still exists and is
                // not deleted is redrawn without rebinding owner and body; otherwise message 1
                // reports the shout as invalid and closes the screen.
                if (intent != null && intent.getExtras() != null) {
                    shoutId = intent.getExtras().getString("id");
                    AbstractShout s = findShout(fragmentType, shoutId);
                    if (s != null && !s.isDeleted()) {
                        showShout(s,false);
                    } else {
                        receiverHandler.sendEmptyMessage(1);
                    }
                }
            }
        };
    }

    /**
     * Returns the first row whose "id" column equals shoutId, or null when there is no match or
     * any exception is thrown, including a null fragmentType.
     */
    private <T extends AbstractShout> AbstractShout findShout(ShoutType fragmentType, String shoutId) {
        AbstractShout theShout = null;
        try {
            List list = DB.imageInfoDao().getShoutDao(fragmentType.getShoutClass()).queryForEq("id", shoutId);
            theShout = list.size() > 0 ? (AbstractShout) list.get(0) : null;
        } catch (Exception e) {
        }
        return theShout;
    }

    /**
     * The shout field is replaced even by null, but views change only for a non-null shout.
     * bindOwnerInfo must run before the buttons, because their own-shout check reads the owner
     * label it fills.
     */
    private void showShout(AbstractShout shout, boolean isFirstTime ) 
    {
        this.shout = shout;
        if (this.shout != null) {
            if (isFirstTime) {
                bindOwnerInfo();
                setupBody();
                onShoutUpdated();
            }
            setupReshoutButton();
            setupLikeButton();
            loadCounts();
            applyAttachmentUrl();
        }
    }

    protected void setupBody() {
        // Links are handled by the listener below instead of auto-linking
        shoutTextView.setAutoLinkMask(0);
        shoutTextView.setOnTextLinkClickListener(new TextLinkListener() {
            @Override
            public void onTextLinkClick(View view, String clickedString) {
                // A clicked span containing "@" opens the profile by nick with an empty userId;
                // one containing "#" opens the hashtag screen; any other span is ignored.
                if (clickedString.contains("@")) {
                    Intent profileintent = new Intent(getActivity(), ProfileActivity.class);
                    profileintent.putExtra("userNick", clickedString);
                    profileintent.putExtra("userId", "");
                    startActivity(profileintent);
                } else if (clickedString.contains("#")) {
                    Intent hashIntent = new Intent(getActivity(), HashtagActivity.class);
                    hashIntent.putExtra("hashtag", clickedString);
                    startActivity(hashIntent);
                }
            }
        });

        if (shout.getBody() != null && !shout.getBody().isEmpty()) {
            shoutTextView.setVisibility(View.VISIBLE);

            // Newlines become <br /> tags before HTML parsing, e.g. "hi\nthere" becomes "hi<br
            // />there", and images in the body go through avatarImageGetter.
            shoutTextView.setSpannedText(Html.fromHtml(shout.getBody().replace("\n", "<br />"), avatarImageGetter,  null));
        } else {
            shoutTextView.setVisibility(View.GONE);
        }

        // Install a movement method that dispatches clicks on link spans
        final MovementMethod method = shoutTextView.getMovementMethod();
        // Only swaps the movement method when links are clickable and the current one is not
        // already a ClickableSpanMovementMethod.
        if ((method == null || !(method instanceof ClickableSpanMovementMethod))
                && shoutTextView.getLinksClickable()) {
            shoutTextView.setMovementMethod(ClickableSpanMovementMethod.getInstance());
        }
    }

    /**
     * Fills the owner label, avatar and relative timestamp. For a reshout the reshouter takes the
     * main label with a reshout icon, and the original owner goes in the "via" label.
     */
    protected void bindOwnerInfo() {
        String timestamp;
        try {
            // The created string is read as "yyyy-MM-dd HH:mm:ss" in the zone named by
            // R.string.timezone; if parsing fails, the error is logged and the timestamp stays
            // blank.
            SimpleDateFormat unFormatter =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            unFormatter.setTimeZone(TimeZone.getTimeZone(App.getInstance().getString(R.string.timezone)));

            Date createdAt = unFormatter.parse(shout.getCreated());
            timestamp = TimeUtils.formatRelativeDate(createdAt);
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(LOG_TAG, "showShout", e.getMessage());
            timestamp = "";
        }

        if (shout != null && shout.getOwner() != null) {
            final Owner owner;
            if (shout.getReshouter() != null) {
                owner = shout.getReshouter();
                viaView.setVisibility(View.VISIBLE);
                viaDummyView.setVisibility(View.VISIBLE);
                viaView.setText(shout.getOwner().getNick());
                // The "via" label opens the original owner's profile, while the main label below
                // opens the profile of whoever it shows.
                viaView.setOnClickListener(ownerClickListener(shout.getOwner()));
                ownerView.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources()
                        .getDrawable(R.drawable.boton_reshout_0), null, null ,null);
                ownerView.setCompoundDrawablePadding(3);
            } else {
                owner = shout.getOwner();
                ownerView.setCompoundDrawablesWithIntrinsicBounds(null,null,null ,null);
            }
            timestampView.setText(timestamp);
            ownerView.setText(owner.getNick());
            ImageLoader.loadAvatar(owner.getAvatar(), ownerAvatar);
            ownerView.setOnClickListener(ownerClickListener(owner));
        }
    }

    /**
     * Opens ProfileActivity by numeric user id with an empty nick, the opposite of the @-link path
     * in setupBody.
     */
    protected OnClickListener ownerClickListener(final Owner owner) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(inflater.getContext(),
                        ProfileActivity.class);
                profileIntent.putExtra("userId", Integer.toString(owner.getId()));
                profileIntent.putExtra("userNick", "");
                inflater.getContext().startActivity(profileIntent);

            }
        };
    }

    private void loadCounts() {
        likes = shout.getLikes();
        replies = shout.getReplies();
        forwards = shout.getForwards();

        updateCounters();
    }

    private void updateCounters() {
        likeCounter.setText(String.valueOf(likes));
        commentCounter.setText(String.valueOf(replies));
        reshoutCounter.setText(String.valueOf(forwards));
    }

    /**
     * Logged out: enabled, and a click asks the user to log in. When the owner label shows the
     * session nick: disabled, with the filled icon if already reshouted. Already reshouted:
     * disabled and filled. Otherwise: enabled, and a confirmed click runs ReshoutTask with
     * shoutId.
     */
    private void setupReshoutButton() 
    {
        if (! SessionManager.getInstance().isLoggedIn()) {
            setReshoutButton(R.drawable.boton_reshout_0, true, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SessionManager.getInstance().askToLogin(getActivity(), R.string.msg_ask_to_login);
                }
            });
        } else if (SessionManager.getInstance().isLoggedIn() && ownerView.getText().equals(SessionManager.getInstance().getNick()) && shout.isHasReshout()) {
            setReshoutButton(R.drawable.boton_reshout_1, false, null);
        } else if (SessionManager.getInstance().isLoggedIn() && ownerView.getText().equals(SessionManager.getInstance().getNick())) {
            setReshoutButton(R.drawable.boton_reshout_0, false, null);
        } else if (shout.isHasReshout()) {
            setReshoutButton(R.drawable.boton_reshout_1, false, null);
        } else {
            setReshoutButton(R.drawable.boton_reshout_0, true, new OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.reshout_btn)
                            .setMessage(App.getInstance().getString(R.string.msg_reshout_sure))
                            .setPositiveButton(R.string.reshout_btn, new DialogInterface.OnClickListener() 
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) 
                                {
                                    ReshoutTask task;

                                    // The fragment is passed as both the analytics callback and
                                    // the attachment holder, along with the position argument.
                                    task = new ReshoutTask(uiHandler, ShoutDetailFragment.this,
                                                           getPosition(), ShoutDetailFragment.this);
                                    task.execute(new String[] {shoutId});
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * A null listener keeps whatever listener the holder already had; it is the disabled state
     * that stops clicks from firing.
     */
    private void setReshoutButton(int drawableId, boolean enabled, OnClickListener onClickListener) {
        reshoutButton.setImageResource(drawableId);
        reshoutButton.setEnabled(enabled);
        reshoutHolder.setEnabled(enabled);
        if (onClickListener != null) {
            reshoutHolder.setOnClickListener(onClickListener);
        }
    }

    /**
     * Same four cases as the reshout button, keyed on isHasLike; the enabled case checks isHasLike
     * again on click before starting LikeShoutTask.
     */
    private void setupLikeButton() 
    {
        if (!SessionManager.getInstance().isLoggedIn()) {
            setLikeButton(R.drawable.boton_like_0, true, new OnClickListener() {
                @Override
                public void onClick(View view) 
                {
                    SessionManager.getInstance().askToLogin(getActivity(), R.string.msg_ask_to_login);
                }
            });
        } else if (SessionManager.getInstance().isLoggedIn() && ownerView.getText().equals(SessionManager.getInstance().getNick()) && shout.isHasLike()) {
            setLikeButton(R.drawable.boton_like_1, false, null);
        } else if (SessionManager.getInstance().isLoggedIn() && ownerView.getText().equals(SessionManager.getInstance().getNick())) {
            setLikeButton(R.drawable.boton_like_0, false, null);
        } else if (shout.isHasLike()) {
            setLikeButton(R.drawable.boton_like_1, false, null);
        } else {
            setLikeButton(R.drawable.boton_like_0, true, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!shout.isHasLike())  {
                        LikeShoutTask task = new LikeShoutTask(uiHandler, ShoutDetailFragment.this,
                                                               getPosition(), ShoutDetailFragment.this);
                        task.execute(new String[]{shoutId});
                    }
                }
            });
        }
    }

    private void setLikeButton(int drawableId, boolean enabled, OnClickListener onClickListener) {
        likeButton.setImageResource(drawableId);
        likeButton.setEnabled(enabled);
        likeHolder.setEnabled(enabled);
        if (onClickListener != null) {
            likeHolder.setOnClickListener(onClickListener);
        }
    }

    @Override
    public int getPosition() 
    {
        // Defaults to -1 when no "position" argument was given.
        return getArguments().getInt("position", -1);
    }


    /**
     * No broadcast is sent: in a ShoutDetailActivity host the intent becomes the activity's result
     * with code 1 and the screen is closed; other hosts get nothing.
     */
    private void sendShoutBroadcast(String shoutId, String action) {
        Intent shoutIntent = new Intent(action);
        shoutIntent.putExtra("position", getPosition());
        shoutIntent.putExtra("id", shoutId);
        if (getActivity() instanceof ShoutDetailActivity) {
            ShoutDetailActivity activity = (ShoutDetailActivity)getActivity();
            if (activity != null) {
                activity.setShoutResult(1, shoutIntent);
                activity.onBackPressed();
            }
        }
    }

    /**
     * The local row is marked deleted only after ShoutApi.deleteShout() returns true. A null
     * or empty id gives false without calling it, and any exception also gives false.
     */
    public class DeleteShoutTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the last exception from doInBackground; only its message is logged.
         */
        private Exception error;

        private String shoutId;

        public DeleteShoutTask(String shoutIdParam) {
            this.shoutId = shoutIdParam;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                boolean deleteResult = false;
                if (shoutId != null && shoutId.length() > 0) {
                    if (ShoutApi.deleteShout(shoutId)) {
                        DB.imageInfoDao().updateShout(true, shoutId, null, new ShoutModifier.DeletedModifier());
                        deleteResult = true;
                    }
                }
                return deleteResult;
            } catch (Exception e) {
                error = e;
                RenlabexLog.errorWithDetail(getTag(), "DeleteTask::doInBackground", error.getMessage());
            }
            return false;
        }

        protected void onPostExecute(Boolean deleted) {
            onDeleteResult(deleted);
        }

        /**
         * Only a successful delete sends message 2; a failed delete leaves the screen unchanged.
         */
        protected void onDeleteResult(Boolean deleted) {
            if (deleted) {
                receiverHandler.sendEmptyMessage(2);
            }
        }

    }

    /**
     * The "no" button only dismisses the dialog. The "yes" button deletes the id now held in the
     * shoutId field, which a reload broadcast may have replaced. Any error while building the
     * dialog is logged.
     */
    private void confirmDeleteShout(final Activity activity) {
        try {
            AlertDialog warning = new AlertDialog.Builder(activity).create();
            warning.setTitle(App.getInstance().getString(R.string.delete_shout));
            warning.setMessage(App.getInstance().getString(R.string.delete_shout_question));
            warning.setButton(DialogInterface.BUTTON_NEGATIVE, App.getInstance().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            warning.setButton(DialogInterface.BUTTON_POSITIVE, App.getInstance().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DeleteShoutTask task = new DeleteShoutTask(ShoutDetailFragment.this.shoutId);
                    task.execute();
                }
            });
            warning.show();
        } catch (Exception e) {
            RenlabexLog.errorIfEnabled(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Message 1 reports INVALID_SHOUT and message 2 reports REMOVE_SHOUT. Both read the id from
     * the arguments rather than the mutable shoutId field, and do nothing if the arguments are
     * gone.
     */
    private Handler receiverHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (getArguments() != null) {
                    String shoutIdForBroadcast = getArguments().getString("id");
                    sendShoutBroadcast(shoutIdForBroadcast, "INVALID_SHOUT");
                }
            } else if (msg.what == 2) {
                if (getArguments() != null) {
                    String shoutIdForBroadcast = getArguments().getString("id");
                    sendShoutBroadcast(shoutIdForBroadcast, "REMOVE_SHOUT");
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        unregisterShoutReceiver();
    }


    @Override
    public void onStop() {
        RenlabexLog.logStart(LOG_TAG,"onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        RenlabexLog.logStart(LOG_TAG,"onResume");
        super.onResume();
        // Re-registers the receiver created in onViewCreated; onPause undoes this.
        registerShoutReceiver2();
    }

    private void registerShoutReceiver2() {
        BroadcastHelper.register(getActivity(), shoutReceiver, "SHOUT_DETAIL_RELOAD");
    }

    private void unregisterShoutReceiver() {
        BroadcastHelper.unregister(getActivity(), shoutReceiver);
    }

    private void applyAttachmentUrl() {
        // Hands the shout's full attachment URL to the AttachmentHolder setter below.
        setAttachmentFullUrl(shout.getAttachmentFullUrl());
    }

    @Override
    public void setAttachmentFullUrl(String fullUrl) {
        this.attachmentFullUrl = fullUrl;
    }

    /**
     * Called once, on the first draw of a non-null shout, after owner and body are bound.
     */
    protected abstract void onShoutUpdated();
}

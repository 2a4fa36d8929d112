/*
 * Screen for composing a link shout, where the send menu item stays disabled until the link field
 * is non-empty. On send, a link recognised as a YouTube or Vimeo URL switches the shout source to
 * a VideoShout, and the link is stored as its content. prepareShare then lets a share read from
 * the launching intent take over before sending is checked; for logged-out users it saves the
 * shout and opens login. For logged-in users the shout fields become extras of a SendShoutService
 * intent, a copy is registered with the app session under a new UUID, and the scheduler launches
 * it. Message and logout receivers are registered only between onResume and onPause.
 */
package net.renlabex.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.SendShoutService;
import net.renlabex.mobile.v1.shout.LinkShout;
import net.renlabex.mobile.v1.shout.Shout;
import net.renlabex.mobile.v1.shout.VideoShout;
import net.renlabex.mobile.v1.utils.IntentRequest;

/**
 * Implements both the link and video listener interfaces because the current shout source can be
 * either kind; most of these callbacks only log.
 */
public class CreateLinkShoutActivity extends RenlabexAppCompatActivity
        implements LinkShout.LinkListener, VideoShout.VideoListener {

    protected static final String TAG = CreateLinkShoutActivity.class.getSimpleName();
    private EditText textEdit;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver logoutReceiver;
    /**
     * Starts as a LinkShout in onCreate; it can be replaced by a VideoShout on send, or by
     * whichever source reads the launching intent in prepareShare.
     */
    private Shout shoutSource = null;
    private EditText linkEdit;
    /**
     * Action and MIME type of the launching intent, captured once in onCreate and passed to the
     * sources built in prepareShare.
     */
    private String action;
    private String type;
    private Toolbar toolbar;

    private void initReceivers() {
        // Only logs; it gives the screen a message receiver while it is in the foreground.
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(TAG, "On Receive");
            }
        };

        this.logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes the composer on logout; the action check ignores any other action
                // delivered to this receiver.
                if(intent.getAction().equals("net.renlabex.broadcast.loggedout")) {
                    Log.v(TAG, "LoginBrodcast");
                    finish();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initReceivers();

        // Read before any send, because the shout sources built in prepareShare take these values.
        this.action = getIntent().getAction();
        this.type  = getIntent().getType();

        setContentView(R.layout.new_shout_link);
        this.shoutSource = new LinkShout();
        // Passes this activity as the callback target for the shout source.
        this.shoutSource.complete(this);
        initViews();
        textEdit.requestFocus();

        // Each edit of the link re-runs onPrepareOptionsMenu, which enables send only while the
        // link is non-empty.
        linkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        registerForContextMenu(linkEdit);
    }

    private void initViews() {
        textEdit = (EditText) findViewById(R.id.shout_edittext);
        linkEdit = (EditText) findViewById(R.id.shout_linktext);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Assumes an action bar exists: with no toolbar in the layout and none from the theme,
        // getSupportActionBar returns null and these calls throw.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Falls back to a fresh LinkShout so callers never receive null.
     */
    private Shout getShoutSource() {
        if (this.shoutSource == null)
            this.shoutSource = new LinkShout();
        return this.shoutSource;
    }

    private void prepareShare() {
        // Order matters: the VideoShout is tried first, so an intent that both can read becomes a
        // video shout. The loop keeps the first source whose readIntent returns true; if none
        // does, the current source stays.
        Shout[] sources = new Shout[]{
                new VideoShout(getIntent(), action, type),
                new LinkShout(getIntent(), action, type)
        };

        for (Shout s : sources) {
            if (s.readIntent()) {
                this.shoutSource = s;
                break;
            }
        }

        //Apptentive: CREATE SHOUT
        com.apptentive.android.sdk.Apptentive.engage(this, "Share shout");

        this.getShoutSource().verifyAndSend(this);

        // For a logged-out user the shout is saved, login opens and this screen closes; the send
        // handler checks the same flag afterwards and stops there.
        if (!SessionManager.getInstance().isLoggedIn()){
            this.getShoutSource().save();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            overridePendingTransition(0, R.anim.slide_out_to_bottom);
        }
    }

    /**
     * Only the positive button runs onConfirm and then the close animation; the negative button
     * just cancels. A failure while building or showing the dialog is logged and swallowed,
     * leaving the screen open.
     */
    private void confirmAbandon(final Runnable onConfirm) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.msg_confirm_abandon_shout_title);
            builder.setMessage(R.string.msg_confirm_abandon_shout);
            builder.setPositiveButton(R.string.msg_abandon_shout, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onConfirm.run();
                    overridePendingTransition(0, R.anim.slide_out_to_bottom);
                }
            });
            builder.setNegativeButton(R.string.msg_not_abandon_shout, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(TAG, "abandonShoutDialog", e.getMessage());
        }
    }

    /**
     * True when either the shout source content or the body text is non-empty; for example, an
     * empty link with body "hi" still asks for confirmation.
     */
    private boolean hasContent() {
        String sc = null;
        if(getShoutSource()!=null) sc = getShoutSource().getContent();
        if(sc!=null && !sc.isEmpty()) return true;

        String st = null;
        if(textEdit!=null && textEdit.getText()!=null) st = textEdit.getText().toString();
        if(st!=null && !st.isEmpty()) return true;

        return false;
    }

    @Override
    public void onBackPressed() {
        // With content, leaving needs confirmation; otherwise the screen closes at once with the
        // slide-out animation.
        if(hasContent()) {
            this.confirmAbandon(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(0, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceivers in onPause, so each registration is undone before the
        // next resume.
        this.registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.unregisterReceivers();
    }

    private void registerReceivers() {
        BroadcastHelper.register(this, messageReceiver, "net.renlabex.broadcast.messages");
        BroadcastHelper.register(this, logoutReceiver, "net.renlabex.broadcast.loggedout");

    }

    private void unregisterReceivers() {
        BroadcastHelper.unregister(this, messageReceiver);
        BroadcastHelper.unregister(this, logoutReceiver);
    }

    @Override
    public void onPrepare() {
        Log.d(TAG, "Reset view");
    }

    @Override
    public void onDone() {
        Log.d(TAG, "preparePreview");
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onLinkReady() {
        Log.d(TAG, "Preparing view for link");
    }

    @Override
    public void onLinkSubmitted() {
        Log.d(TAG, "Should show link");
        // Fills the body from the launching intent's EXTRA_TEXT once the link is submitted.
        textEdit.setText( getIntent().getStringExtra(Intent.EXTRA_TEXT) );

    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean msToReturn = true;
        switch (item.getItemId()) {
            case R.id.menu_send:
                try {
                    Log.v(TAG, "Send btn pressed");

                    // Video URLs are shared as video shouts
                    if(isYoutubeUrl(linkEdit.getText().toString()) || isVimeoUrl(linkEdit.getText().toString())) {
                        // A fresh VideoShout replaces the current source, so any state the
                        // LinkShout held is dropped.
                        shoutSource = new VideoShout();
                        shoutSource.complete(this);
                        Log.d(TAG, "isYoutubeUrl or isVimeoUrl");
                    }

                    // The typed link becomes the shout content before prepareShare, which can
                    // still swap in a source read from the launching intent.
                    getShoutSource().setContent(linkEdit.getText().toString());
                    prepareShare();
                    // prepareShare has already saved the shout and opened login in this case, so
                    // no send is scheduled.
                    if (!SessionManager.getInstance().isLoggedIn()) {
                        break;
                    }

                    Intent sendPostIntent = new Intent(CreateLinkShoutActivity.this, SendShoutService.class);

                    Bundle extras = new Bundle();
                    extras.putString("CREATE_SHOUT_ATTACHMENT_TYPE",
                            getShoutSource().getType().getAttachmentType().name());
                    extras.putString("CREATE_SHOUT_URL", getShoutSource().getContent());
                    extras.putString("CREATE_SHOUT_ATTACHMENT_ID", getShoutSource().getId());
                    extras.putString("CREATE_SHOUT_BODY", textEdit.getText().toString());


                    // The UUID links the send status to the pending intent stored in the app
                    // session; the stored intent is a separate copy of the one handed to the
                    // scheduler.
                    UUID uuid = App.getInstance().getAppSession().createSend();
                    extras.putString("CREATE_SHOUT_SEND_STATUS_UUID", uuid.toString());

                    sendPostIntent.putExtras(extras);
                    Intent intentToAppSession = new Intent(sendPostIntent);
                    App.getInstance().getAppSession().setPendingIntent(uuid, intentToAppSession);

                    // The cast keeps only the low 32 bits of the millisecond clock, so the request
                    // ID can be negative.
                    int ID = (int) System.currentTimeMillis();

                    Log.v(TAG, "sendShoutIntent: " + ID);

                    ServiceScheduler.getInstance().launchService( new IntentRequest(sendPostIntent, ID, true) );

                    finish();
                    overridePendingTransition(0, R.anim.slide_out_to_bottom);
                } catch (Exception e) {
                    RenlabexLog.errorWithDetail(TAG, "onClick", e.getMessage());
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                // Items other than send and Up go to the superclass, whose result is returned.
                msToReturn = super.onOptionsItemSelected(item);
        }
        return msToReturn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        MenuItem mi = menu.findItem(R.id.menu_send);
        // Starts disabled; onPrepareOptionsMenu sets the real state after each invalidation.
        mi.setEnabled(false);
        return true;
    }

    @Override
    public void onVideoReady() {
        Log.d(TAG, "Should prepare view for video");
    }

    @Override
    public void onVideoSubmitted() {
        Log.d(TAG, "Should show preview video");
    }


    public boolean isYoutubeUrl(String youTubeUrl)
    {
        String pattern = "^(?:https?:\\/\\/)?(?:www\\.)?(?:youtu\\.be\\/|youtube\\.com\\/(?:embed\\/|v\\/|watch\\?v=|watch\\?.+&v=))((\\w|-){11})(?:\\S+)?$";

        // Compile regular expression
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // Find match between given string and pattern
        Matcher matcher = compiledPattern.matcher(youTubeUrl);

        // Return result
        return matcher.find();
    }

    public boolean isVimeoUrl(String vimeoUrl) {
        String patternVimeo = "https?:\\/\\/(?:www\\.|player\\.)?vimeo.com\\/(?:channels\\/(?:\\w+\\/)?|groups\\/([^\\/]*)\\/videos\\/|album\\/(\\d+)\\/video\\/|video\\/|)(\\d+)(?:$|\\/|\\?)";

        // Compile regular expression
        Pattern compiledPatternVimeo = Pattern.compile(patternVimeo,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // Find match between given string and pattern
        Matcher matcher = compiledPatternVimeo.matcher(vimeoUrl);

        // Return result
        return matcher.find();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.menu_send);

        // Only emptiness is checked; the link has no length limit.
        if(linkEdit.getText().length() > 0) {
            mi.setEnabled(true);
        }
        else {
            mi.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

}

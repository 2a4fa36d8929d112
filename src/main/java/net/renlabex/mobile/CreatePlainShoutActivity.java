/*
 * Screen for composing a plain text shout, with a counter showing how many characters remain under
 * the max_shout_length resource. onCreate builds the views and runs prepareShare at once. That
 * step lets a PlainShout read the launching intent and runs the source's verify-and-send and
 * dispatch steps; for logged-out users it also saves the shout, opens login and closes. Send is
 * enabled only while the text length is between 1 and the limit. Pressing it packs the shout
 * fields into a SendShoutService intent, registers a copy with the app session under a new UUID,
 * and hands the intent to the scheduler.
 */
package net.renlabex.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.SendShoutService;
import net.renlabex.mobile.v1.shout.PlainShout;
import net.renlabex.mobile.v1.shout.Shout;
import net.renlabex.mobile.v1.utils.IntentRequest;

/**
 * Class for the PlainShout
 */
public class CreatePlainShoutActivity extends RenlabexAppCompatActivity implements PlainShout.PlainListener {

    protected static final String TAG = CreatePlainShoutActivity.class.getSimpleName();
    private EditText textEdit;
    private TextView charCounter;

    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver logoutReceiver;

    /**
     * Null until prepareShare or getShoutSource assigns it.
     */
    private Shout shoutSource = null;

    private Toolbar toolbar;
    private String type;
    private String action;

    /**
     * onTextChanged refreshes the counter with the new length, and afterTextChanged invalidates
     * the menu so that onPrepareOptionsMenu re-checks the length limits.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateCharCounter(s.length());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            invalidateOptionsMenu();
        }
    };

    private void initReceivers() {
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(TAG, "On Receive");
            }
        };

        this.logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes the composer on logout; other actions delivered here are ignored.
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

        this.action = getIntent().getAction();
        this.type  = getIntent().getType();

        setContentView(R.layout.new_shout_text);
        initViews();
        // Attached before prepareShare, so any text put into the field later also updates the
        // counter and menu state.
        textEdit.addTextChangedListener(this.textWatcher);
        textEdit.requestFocus();
        // Runs during creation, so a logged-out user is saved out to login before composing
        // anything.
        prepareShare();
    }

    private void initViews() {
        textEdit = (EditText) findViewById(R.id.shout_edittext);
        charCounter = (TextView) findViewById(R.id.create_shout_char_counter);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        // Skips the Up button setup when no action bar is available.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private Shout getShoutSource() {
        if (this.shoutSource == null) {
            this.shoutSource = new PlainShout();
        }
        return this.shoutSource;
    }

    private void prepareShare() {
        // Only one candidate; if it cannot read the intent, getShoutSource later supplies an empty
        // PlainShout.
        Shout[] sources = new Shout[]{new PlainShout(getIntent(), action, type)};

        for (Shout s : sources) {
            if (s.readIntent()) {
                this.shoutSource = s;
                break;
            }
        }

        //Apptentive: CREATE SHOUT
        com.apptentive.android.sdk.Apptentive.engage(this, "Share shout");

        this.getShoutSource().verifyAndSend(this);
        // Runs after verifyAndSend on the same source, before the login check.
        this.getShoutSource().dispatch(this);

        if (!SessionManager.getInstance().isLoggedIn()){
            this.getShoutSource().save();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            overridePendingTransition(0, R.anim.slide_out_to_bottom);
        }
    }

    /**
     * Only the positive button runs onConfirm and the close animation; if the dialog cannot be
     * shown, the error is logged and the screen stays open.
     */
    private void confirmAbandon(final Runnable onConfirm) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
     * True when the shout source content or the typed body is non-empty; a whitespace-only body
     * also counts as content.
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
        // Receivers are active only while in the foreground; onPause removes both.
        this.registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.unregisterReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void registerReceivers() {
        BroadcastHelper.register(this, messageReceiver, "net.renlabex.broadcast.messages");
        BroadcastHelper.register(this, logoutReceiver, "net.renlabex.broadcast.loggedout");
    }

    private void unregisterReceivers() {
        BroadcastHelper.unregister(this, messageReceiver);
        BroadcastHelper.unregister(this, logoutReceiver);
    }

    private void updateCharCounter(int count) {
        // Nothing clamps the value: with a limit of 140 and 150 characters typed, the counter
        // shows -10. Only the bare number is displayed.
        int remaining = this.getResources().getInteger(R.integer.max_shout_length) - count;
        String template = this.getResources().getString(R.string.create_shout_char_counter);
        String charsLeftString = Integer.toString(remaining);
        charCounter.setText(charsLeftString);
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void onDone() {
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void onPlainReady() {
        // Copies EXTRA_TEXT from the launching intent into the body; the attached watcher then
        // updates the counter and menu.
        textEdit.setText( getIntent().getStringExtra(Intent.EXTRA_TEXT) );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean msToReturn = true;
        switch (item.getItemId()) {
            case R.id.menu_send:
                // An empty body sends nothing; the length limit is enforced only through the send
                // item's enabled state.
                if(textEdit.getText().length()!=0) {
                    try {
                        Intent sendPostIntent = new Intent(CreatePlainShoutActivity.this, SendShoutService.class);

                        Bundle extras = new Bundle();
                        extras.putString("CREATE_SHOUT_ATTACHMENT_TYPE",
                                getShoutSource().getType().getAttachmentType().name());

                        extras.putString("CREATE_SHOUT_URL", getShoutSource().getContent());
                        extras.putString("CREATE_SHOUT_ATTACHMENT_ID", getShoutSource().getId());
                        extras.putString("CREATE_SHOUT_BODY", textEdit.getText().toString());

                        // The UUID links the send status to the copy of the intent stored in the
                        // app session.
                        UUID uuid = App.getInstance().getAppSession().createSend();
                        extras.putString("CREATE_SHOUT_SEND_STATUS_UUID", uuid.toString());

                        sendPostIntent.putExtras(extras);
                        Intent intentToAppSession = new Intent(sendPostIntent);
                        App.getInstance().getAppSession().setPendingIntent(uuid, intentToAppSession);

                        // The cast keeps the low 32 bits of the millisecond clock, so the ID can
                        // be negative.
                        int ID = (int) System.currentTimeMillis();
                        ServiceScheduler.getInstance().launchService(new IntentRequest(sendPostIntent, ID, true));

                        finish();
                        overridePendingTransition(0, R.anim.slide_out_to_bottom);
                    } catch (Exception e) {
                        RenlabexLog.errorWithDetail(TAG, "onClick", e.getMessage());
                    }
                }
                break;
            case android.R.id.home:
                onBackPressed();
                return msToReturn;
            default:
                break;
        }
        // After the send case and for unknown items, control reaches the superclass handler, whose
        // result is returned; Up returns true directly.
        msToReturn = super.onOptionsItemSelected(item);
        return msToReturn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        MenuItem mi = menu.findItem(R.id.menu_send);
        mi.setEnabled(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.menu_send);
        int count = textEdit.getText().length();
        // With a limit of 140, lengths 1 through 140 enable send, while 0 or 141 disable it.
        if (count > 0 && count <= this.getResources().getInteger(R.integer.max_shout_length)) {
            mi.setEnabled(true);
        }
        else {
            mi.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}

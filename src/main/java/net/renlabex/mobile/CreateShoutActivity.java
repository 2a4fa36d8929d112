/*
 * Lets the user compose a short text post with an optional photo, video or link attachment, then
 * queues it for sending. onCreate reads the launching intent's action and MIME type, binds views
 * and listeners, and lets initAttachment pick the first shout type that accepts the intent. The
 * activity registers itself with that shout and implements the shout listener callbacks
 * (onPrepare, onLinkReady, onImageReady, onDone and the rest), which show, fill or hide the
 * preview and URL views. The attachment field is shared state: the photo, video and link buttons
 * replace it, and the send button reads it into a bundle for SendShoutService. Broadcast receivers
 * are registered only between onResume and onPause, and a logged-out broadcast closes the screen.
 */
package net.renlabex.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.media.BroadcastHelper;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.SendShoutService;
import net.renlabex.mobile.v1.shout.ImageShout;
import net.renlabex.mobile.v1.shout.LinkShout;
import net.renlabex.mobile.v1.shout.PlainShout;
import net.renlabex.mobile.v1.shout.Shout;
import net.renlabex.mobile.v1.shout.VideoShout;
import net.renlabex.mobile.v1.utils.AspectRatioImageView;
import net.renlabex.mobile.v1.utils.IntentRequest;

public class CreateShoutActivity extends RenlabexAppCompatActivity implements ImageShout.ImageListener, LinkShout.LinkListener, PlainShout.PlainListener, VideoShout.VideoListener {
    protected static final String TAG = CreateShoutActivity.class.getSimpleName();
    private EditText bodyInput;
    private TextWatcher bodyWatcher;
    private EditText urlInput;
    /**
     * MIME type of the launching intent, passed with action to every shout constructor in
     * initAttachment.
     */
    private String type;
    private String action;
    private AspectRatioImageView previewImage;
    private View previewLayout;
    private View photoButton;
    private View videoButton;
    private View linkButton;
    private View deletePreviewButton;
    private TextView urlTitlePreview;
    private TextView urlDescriptionPreview;
    private View urlLayout;
    private TextView addButton;
    private TextView sendButton;
    private TextView titleView;
    private TextView charCounter;
    /**
     * Current attachment; read through getAttachment so a PlainShout stands in when nothing has
     * been chosen.
     */
    private Shout attachment = null;

    private View.OnClickListener photoClickListener;
    private View.OnClickListener videoClickListener;
    private View.OnClickListener linkClickListener;
    private View.OnClickListener addClickListener;
    private View.OnClickListener sendClickListener;
    private View.OnClickListener deleteClickListener;

    //region Receivers
    private BroadcastReceiver messagesReceiver;
    private BroadcastReceiver loggedOutReceiver;

    private void initReceivers() {
        messagesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The messages receiver only logs and changes no state.
                Log.v(TAG, "On Receive");
            }
        };
        loggedOutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the logged-out action closes the composer, dropping any unsent draft.
                if (action.equals("net.renlabex.broadcast.loggedout")) {
                    Log.v(TAG, "LoginBrodcast");
                    finish();
                }
            }
        };
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers must exist before onResume registers them, so they are built first.
        initReceivers();
        Intent intent = getIntent();
        action = intent.getAction();
        type = intent.getType();

        setContentView(R.layout.layout_create_shout);

        // Views and listeners must be created before they are wired up below; initAttachment runs
        // last because the shout callbacks it can trigger touch these views.
        initViews();
        createListeners();

        // The preview stays hidden until onDone shows it.
        previewLayout.setVisibility(View.GONE);

        sendButton.setOnClickListener(sendClickListener);
        photoButton.setOnClickListener(photoClickListener);
        videoButton.setOnClickListener(videoClickListener);
        linkButton.setOnClickListener(linkClickListener);
        deletePreviewButton.setOnClickListener(deleteClickListener);
        addButton.setOnClickListener(addClickListener);
        bodyInput.addTextChangedListener(bodyWatcher);

        initAttachment();
    }

    private void initViews() {
        previewImage = (AspectRatioImageView) findViewById(R.id.create_shout_preview);
        addButton = (TextView) findViewById(R.id.create_shout_add);
        deletePreviewButton = findViewById(R.id.create_shout_delete_preview);
        bodyInput = (EditText) findViewById(R.id.create_shout_body);
        sendButton = (TextView) findViewById(R.id.create_shout_send_shout);
        previewLayout = findViewById(R.id.create_shout_preview_layout);
        photoButton = findViewById(R.id.create_shout_as_photo);
        videoButton = findViewById(R.id.create_shout_as_video);
        linkButton = findViewById(R.id.create_shout_as_link);
        urlTitlePreview = (TextView) findViewById(R.id.create_shout_url_title_preview);
        urlDescriptionPreview = (TextView) findViewById(R.id.create_shout_url_description_preview);
        urlInput = (EditText) findViewById(R.id.create_shout_url);
        urlLayout = findViewById(R.id.create_shout_url_layout);

        // Lets the preview image size itself to its content instead of the size set in the layout.
        ViewGroup.LayoutParams p = previewImage.getLayoutParams();
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        previewImage.setLayoutParams(p);

        titleView = (TextView) findViewById(R.id.create_shout_title);
        charCounter = (TextView) findViewById(R.id.create_shout_char_counter);
    }

    /**
     * Lazily creates a PlainShout, so this never returns null and callers always get some shout to
     * read or fill.
     */
    private Shout getAttachment() {
        if (attachment == null) {
            attachment = new PlainShout();
        }
        return attachment;
    }

    private void initAttachment() {
        // Order matters: the first type whose readIntent() accepts the incoming intent wins, so
        // video is tried before image, image before link, and PlainShout is the final fallback.
        // Reordering changes which type claims an intent that several could accept.
        Shout[] shouts = new Shout[]{new VideoShout(getIntent(), action, type), new ImageShout(getIntent(), action, type), new LinkShout(getIntent(), action, type),
                new PlainShout(getIntent(), action, type)};
        // The first shout type that accepts the incoming intent becomes the attachment
        for (Shout shout : shouts) {
            if (shout.readIntent()) {
                attachment = shout;
                break;
            }
        }
        // Still returns a PlainShout if no type accepted the intent; the shout is registered with
        // this activity before dispatch so its callbacks reach these views.
        Shout shout = getAttachment();
        if (shout != null) {
            shout.register(this);
            shout.dispatch(this);
        }
        // Without a restorable session, the shout's save() is called before the OAuth screen
        // replaces this activity, which then closes with the slide-out animation.
        if (!SessionManager.getInstance().restoreSession()) {
            if (shout != null) {
                shout.save();
            }
            startActivity(new Intent(this, OAuthActivity.class));
            finish();
            overridePendingTransition(0, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    public void onImageReady() {
        try {
            // Item 0 picks from the gallery and item 1 takes a new photo; the index order here
            // must match the switch cases below.
            final CharSequence[] items = {getString(R.string.create_shout_select_from_gallery), getString(R.string.create_shout_take_picture)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.create_shout_image_title);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0: {
                            Intent photo = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            photo.setType("image/*");
                            startActivityForResult(photo, pickRequestCode);
                            break;
                        }
                        case 1: {
                            // The pattern yields a 14-digit timestamp, so each capture gets a file
                            // name like shout_image_<stamp>.jpg in the app directory.
                            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()),
                                    path = "shout_image_" + timeStamp + ".jpg";
                            File file = new File(ImageLoader.getAppDirectory(), path);
                            // The target path is stored as content before the camera starts,
                            // because the camera writes to EXTRA_OUTPUT and returns no path;
                            // onActivityResult reads it back.
                            getAttachment().setContent(file.getAbsolutePath());
                            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri cachedImage = Uri.fromFile(file);
                            camera.putExtra(MediaStore.EXTRA_OUTPUT, cachedImage);
                            startActivityForResult(camera, captureRequestCode);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            builder.create().show();
        } catch (Exception e) {
            // A failure while building the chooser is only logged; no dialog appears.
            RenlabexLog.errorWithDetail(TAG, "dialogPhoto", e.getMessage());
        }
    }

    /**
     * Request codes 1 and 1337 tell gallery results from camera results in onActivityResult, so
     * they must stay distinct.
     */
    private int pickRequestCode = 1, captureRequestCode = 1337;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // The gallery returns a content Uri, which ImageShout turns into the path used as
                // content; the cast assumes the photo flow set an ImageShout, and any exception is
                // caught and logged below.
                String content = ((ImageShout) attachment).resolveImagePath(uri);
                attachment.setContent(content);
                attachment.dispatch(this);
            }
            if (requestCode == captureRequestCode && resultCode == RESULT_OK) {
                // The stored camera path is dispatched, then handed to ImageLoader.insertImage.
                attachment.dispatch(this);
                ImageLoader.insertImage(getAttachment().getContent(), this);
            }
            // Without a captured picture the stored target path points to no file.
            if (requestCode == captureRequestCode && resultCode != RESULT_OK) {
                getAttachment().setContent(null);
            }
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(TAG, "onActivityResult", e.getMessage());
        }
    }

    /**
     * Shows a confirmation; the positive button runs onConfirm and then plays the slide-out
     * animation, and the negative button only dismisses the dialog, keeping the draft.
     */
    private void showAbandonDialog(final Runnable onConfirm) {
        try {
            AlertDialog.Builder abandonShoutDialog = new AlertDialog.Builder(this);
            abandonShoutDialog.setMessage(R.string.msg_confirm_abandon_shout)
                    .setPositiveButton(R.string.msg_abandon_shout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onConfirm.run();
                            overridePendingTransition(0, R.anim.slide_out_to_bottom);
                        }
                    }).setNegativeButton(R.string.msg_not_abandon_shout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            abandonShoutDialog.create().show();
        } catch (Exception e) {
            RenlabexLog.errorWithDetail(TAG, "abandonShoutDialog", e.getMessage());
        }
    }


    /**
     * Returns true as soon as one source is non-empty, checked in order: attachment content, URL
     * field, then body. For example, an empty attachment, a blank URL field and body "hi" give
     * true. Whitespace alone counts as content.
     */
    private boolean hasContent() {
        boolean hasContent = false;
        if (getAttachment() != null) {
            String attachmentContent = getAttachment().getContent();
            hasContent = attachmentContent != null && !attachmentContent.isEmpty();
        }
        if (!hasContent && urlInput != null && urlInput.getText() != null) {
            String urlContent = urlInput.getText().toString();
            hasContent = urlContent != null && !urlContent.isEmpty();
        }
        if (!hasContent && bodyInput != null && bodyInput.getText() != null) {
            String bodyContent = bodyInput.getText().toString();
            hasContent = bodyContent != null && !bodyContent.isEmpty();
        }
        return hasContent;
    }

    @Override
    public void onBackPressed() {
        // A non-empty draft needs confirmation before closing; an empty one closes right away with
        // the slide-out animation.
        if(hasContent()) {
            showAbandonDialog(new Runnable() {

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
        // Receivers only listen while in the foreground, so a logout broadcast sent while paused
        // does not reach this screen.
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    private void registerReceivers() {
        BroadcastHelper.register(this, messagesReceiver, "net.renlabex.broadcast.messages");
        BroadcastHelper.register(this, loggedOutReceiver, "net.renlabex.broadcast.loggedout");
    }

    private void unregisterReceivers() {
        BroadcastHelper.unregister(this, messagesReceiver);
        BroadcastHelper.unregister(this, loggedOutReceiver);
    }

    private void createListeners() {
        deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the preview reuses onPrepare to reset the preview and URL views.
                onPrepare();
            }
        };
        addClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whatever is typed in the URL field becomes the content of the current
                // attachment, which is then dispatched.
                getAttachment().setContent(urlInput.getText().toString());
                getAttachment().dispatch(CreateShoutActivity.this);
            }
        };
        linkClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each type button replaces the attachment with a fresh shout of that type,
                // discarding earlier content, and calls complete on it.
                attachment = new LinkShout();
                attachment.complete(CreateShoutActivity.this);
            }
        };
        videoClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attachment = new VideoShout();
                attachment.complete(CreateShoutActivity.this);
            }
        };
        photoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachment = new ImageShout();
                attachment.complete(CreateShoutActivity.this);
            }
        };
        sendClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(CreateShoutActivity.this, SendShoutService.class);

                    Bundle bundle = new Bundle();
                    // The service receives the attachment type name, content, id and body as
                    // strings under these keys.
                    bundle.putString("CREATE_SHOUT_ATTACHMENT_TYPE", getAttachment().getType().getAttachmentType().name());
                    bundle.putString("CREATE_SHOUT_URL", getAttachment().getContent());
                    bundle.putString("CREATE_SHOUT_ATTACHMENT_ID", getAttachment().getId());
                    bundle.putString("CREATE_SHOUT_BODY", bodyInput.getText().toString());

                    // The app session issues a UUID for tracking this send; a copy of the intent
                    // is kept under it.
                    UUID sendShoutUuid = App.getInstance().getAppSession().createSend();
                    bundle.putString("CREATE_SHOUT_SEND_STATUS_UUID", sendShoutUuid.toString());

                    intent.putExtras(bundle);
                    Intent robustIntent = new Intent(intent);
                    // Remember a copy of the send request under its status UUID
                    App.getInstance().getAppSession().setPendingIntent(sendShoutUuid, robustIntent);

                    // The millisecond clock is truncated to an int to get the request id, so only
                    // its low 32 bits remain.
                    int robustId =  (int) System.currentTimeMillis();
                    IntentRequest robustRequest = new IntentRequest(intent, robustId, true);
                    ServiceScheduler.getInstance().launchService(robustRequest);

                    // The activity closes only after the service is scheduled; if any step throws,
                    // the error is logged and the composer stays open.
                    finish();
                    overridePendingTransition(0, R.anim.slide_out_to_bottom);
                } catch (Exception e) {
                    RenlabexLog.errorWithDetail(TAG, "onClick", e.getMessage());
                }
            }
        };
        bodyWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On each edit the counter updates, and send is enabled and clickable only while
                // the length is at most max_shout_length. At exactly the maximum it is allowed;
                // one character over disables it and switches to the disabled background.
                updateCharCounter(s.length());
                final int maxShoutLength = getResources().getInteger(R.integer.max_shout_length);
                boolean valid = s.length() <= maxShoutLength;
                sendButton.setEnabled(valid);
                sendButton.setClickable(valid);
                int drawableResource = valid?R.drawable.button_background:R.drawable.disabled_button_background;
                sendButton.setBackgroundDrawable(getResources().getDrawable(drawableResource));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // pass, nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                // pass, nothing to do
            }
        };
    }

    private void updateCharCounter(int currentCount) {
        // projected is the number of characters left. If the maximum were 200 and 205 were typed,
        // projected would be -5 and shown in red; at 0 or above it is green.
        final int length = getResources().getInteger(R.integer.max_shout_length),
            projected = length - currentCount;
        final String format = String.format(getResources().getString(R.string.create_shout_char_counter), projected);
        charCounter.setText(" " + format);
        final int greenColor = getResources().getColor(R.color.create_shout_char_counter_above_zero),
            redColor = getResources().getColor(R.color.create_shout_char_counter_below_zero);
        charCounter.setTextColor(projected < 0 ? redColor : greenColor);
        final int showFrom = getResources().getInteger(R.integer.show_counter_from);
        // The counter appears only once projected drops to show_counter_from or below, so it stays
        // hidden while plenty of room is left.
        charCounter.setVisibility(projected > showFrom ? View.GONE : View.VISIBLE);
    }

    @Override
    public Activity getActivity() {
        // Gives the shout types this activity as the host for dialogs and activity results.
        return this;
    }

    @Override
    public void onPrepare() {
        // Clears the image and URL preview, empties the URL field and re-enables Add, returning
        // the screen to its empty state.
        previewImage.setImageBitmap(null);
        previewLayout.setVisibility(View.GONE);
        urlTitlePreview.setVisibility(View.GONE);
        urlDescriptionPreview.setVisibility(View.GONE);
        urlLayout.setVisibility(View.GONE);
        urlInput.setText("");
        deletePreviewButton.setVisibility(View.GONE);
        addButton.setEnabled(true);
    }

    @Override
    public void onLinkReady() {
        // Link and video flows share the URL field and differ only in the hint text.
        urlInput.setHint(R.string.url_link_hint);
        urlLayout.setVisibility(View.VISIBLE);
        urlInput.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLinkSubmitted() {
        // pass
    }

    @Override
    public void onPlainReady() {
        // pass
    }

    @Override
    public void onVideoReady() {
        urlInput.setHint(R.string.url_video_hint);
        urlLayout.setVisibility(View.VISIBLE);
        urlInput.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDone() {
        // Shows the finished preview together with its delete button.
        deletePreviewButton.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoSubmitted() {
        // Add stays disabled after a submit until onPrepare re-enables it.
        addButton.setEnabled(false);
        urlInput.setText(attachment.getContent());
        previewImage.setVisibility(View.VISIBLE);
        // The thumbnail is built from the video URL stored as content by
        // UserApi.getYoutubeThumbnail and loaded asynchronously by Picasso.
        ImageLoader.getPicasso().load(UserApi.getYoutubeThumbnail(attachment.getContent())).into(previewImage);
        hideKeyboard();
    }

    @Override
    public void onImageSaved() {
        addButton.setEnabled(false);
        // Fills the URL field and the title and description previews from the attachment, and
        // disables Add until onPrepare.
        urlInput.setText(attachment.getContent());
        previewLayout.setVisibility(View.VISIBLE);
        urlTitlePreview.setVisibility(View.VISIBLE);
        urlDescriptionPreview.setVisibility(View.VISIBLE);
        urlTitlePreview.setText(attachment.getTitle());
        urlDescriptionPreview.setText(attachment.getDescription());
        hideKeyboard();
    }

    @Override
    public void onImageVerified() {
        previewImage.setVisibility(View.VISIBLE);
        // Loads the local file scaled to the list width; a height of 0 lets Picasso keep the
        // aspect ratio.
        ImageLoader.getPicasso().load(new File(attachment.getContent())).resize(ImageLoader.getInstance().getListBounds().getWidth(), 0).into(previewImage);
        hideKeyboard();
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the focused view's window token; with no focused view this throws and the catch
            // ignores it.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            // pass no keyboard in screen
        }
    }
}

/*
 * Builds the compose screen for a shout with an attachment taken from the launching intent, mainly
 * an image at the path passed as an argument. onCreate reads that path and the intent's action and
 * type. onCreateView binds the views and lets the intent readers pick a source. It then replaces
 * that source with an ImageShout built on the path and dispatches it, so the listener callbacks
 * show or clear the preview. If no session can be restored, the source is saved and the login
 * screen opens. Sending puts the attachment and text into an intent for SendShoutService, stores a
 * copy under a new send UUID and closes the activity.
 */
package net.renlabex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.UUID;

import net.renlabex.mobile.utils.BitmapLoader;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.media.UnitConverter;
import net.renlabex.mobile.v1.network.ServiceScheduler;
import net.renlabex.mobile.v1.services.SendShoutService;
import net.renlabex.mobile.v1.shout.ImageShout;
import net.renlabex.mobile.v1.shout.LinkShout;
import net.renlabex.mobile.v1.shout.PlainShout;
import net.renlabex.mobile.v1.shout.Shout;
import net.renlabex.mobile.v1.shout.VideoShout;
import net.renlabex.mobile.v1.utils.AspectRatioImageView;
import net.renlabex.mobile.v1.utils.IntentRequest;

/**
 * Implements the callback interfaces of all four shout kinds so that whichever source is chosen
 * can call back into this fragment; only the prepare, done, image-verified and video-submitted
 * callbacks change the screen.
 */
public class CreateImgShoutFragment extends Fragment implements ImageShout.ImageListener,
		LinkShout.LinkListener, PlainShout.PlainListener, VideoShout.VideoListener {


	protected static final String TAG = CreateImgShoutFragment.class.getSimpleName();
	/**
	 * Argument key made from the activity's canonical name plus a suffix; newInstance writes it
	 * and onCreate reads it back.
	 */
	public static final String PIC_URL_ARG = CreateImgShoutActivity.class.getCanonicalName().concat(
			"ARGS_PIC_URL");

	private AspectRatioImageView previewImage;
	/**
	 * Stays null until chooseAttachmentSource finds a reader that accepts the intent;
	 * getAttachmentSource falls back to a PlainShout when it is still null.
	 */
	private Shout attachmentSource = null;

	private EditText shoutEditText;
	private TextWatcher textWatcher;
	private android.view.View.OnClickListener sendClickListener;
	/**
	 * Image path from the fragment arguments; stays null when the fragment was created without
	 * arguments.
	 */
	private String picUrl;
	private String shoutAction;
	private String shoutType;
	private View previewLayout;
	private View deleteButton;

	/**
	 * Use this factory method to create a new instance of this fragment using the provided
	 * parameters.
	 * 
	 * @param picUrl
	 *            The image to be displayed as a preview.
	 * @return A new instance of fragment CreateImgShoutFragment.
	 */
	public static Fragment newInstance(String picUrl) {
		CreateImgShoutFragment fragment = new CreateImgShoutFragment();
		Bundle args = new Bundle();
		args.putString(PIC_URL_ARG, picUrl);
		fragment.setArguments(args);
		return fragment;
	}

	public CreateImgShoutFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.new_shout_image, container, false);

		// Views must be bound before setupListeners, which sets a listener on deleteButton, and
		// before the text watcher is attached to shoutEditText.
		bindViews(view);

		setupListeners();

		shoutEditText.addTextChangedListener(this.textWatcher);

		// The preview stays hidden until a source calls onDone.
		previewLayout.setVisibility(View.GONE);

		// This call may start the login screen and finish the host, but the method still goes on
		// afterwards. The source it picks is then overwritten by a new ImageShout on picUrl,
		// whatever kind matched.
		chooseAttachmentSource();
		attachmentSource = new ImageShout();
		attachmentSource.complete(this);
		attachmentSource.setContent(picUrl);
		// The check compares the exact release string, so only "4.4.2" skips insertImage; for
		// example, "4.4.4" still calls it.
		if (!Build.VERSION.RELEASE.equals("4.4.2")) {
            ImageLoader.insertImage(picUrl, getActivity());
        }

		// Second dispatch, this time of the ImageShout built above.
		attachmentSource.dispatch(this);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			picUrl = getArguments().getString(PIC_URL_ARG);
		}

		// The launching intent's action and type decide which Shout accepts it.
		shoutAction = getActivity().getIntent().getAction();
		shoutType = getActivity().getIntent().getType();

		// Needed for onCreateOptionsMenu to be called, which adds the send item.
		setHasOptionsMenu(true);
	}

	private void bindViews(View view) {
		previewImage = (AspectRatioImageView) view.findViewById(R.id.create_shout_preview);
		this.previewLayout = view.findViewById(R.id.create_shout_preview_layout);
		shoutEditText = (EditText) view.findViewById(R.id.shout_edittext);
		deleteButton = view.findViewById(R.id.create_shout_delete_preview);


		// Both dimensions are set to wrap content so the preview view takes the size of the bitmap
		// loaded into it.
		ViewGroup.LayoutParams params = previewImage.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		previewImage.setLayoutParams(params);
	}

	/**
	 * This just returns an already parsed or empty attachment source.
	 * 
	 * @return Shout preferably already read from intent.
	 */
	private Shout getAttachmentSource() {
		// The lazy fallback gives the send path a PlainShout to read when no intent reader
		// matched.
		if (attachmentSource == null) {
			this.attachmentSource = new PlainShout();
		}
		return attachmentSource;
	}

	private void chooseAttachmentSource() {
		// Possible shouts from intent
		Shout[] shouts = {
				new VideoShout(this.getActivity().getIntent(), shoutAction, shoutType),
				new ImageShout(this.getActivity().getIntent(), shoutAction, shoutType),
				new LinkShout(this.getActivity().getIntent(), shoutAction, shoutType),
				new PlainShout(this.getActivity().getIntent(), shoutAction, shoutType) };
		// The first reader whose readIntent returns true wins, in the order video, image, link,
		// plain. If both the video and image readers accept, video is kept. If none accept, the
		// field stays null.
		for (Shout shout : shouts) {
			if (shout.readIntent()) {
				this.attachmentSource = shout;
				break;
			}
		}

		this.getAttachmentSource().register(this);
		this.getAttachmentSource().dispatch(this);

		// On a failed restore, the source state is saved before LoginActivity starts. The host
		// then finishes and slides out to the bottom.
		if (!SessionManager.getInstance().restoreSession()) {
			// Save the state to resume if the user log in
			this.getAttachmentSource().save();

			startActivity(new Intent(this.getActivity() , LoginActivity.class));
			this.getActivity().finish();
			this.getActivity().overridePendingTransition(0, R.anim.slide_out_to_bottom);
		}
	}

	@Override
	public void onImageReady() {
	}

		@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void setupListeners() {
		// The delete button reuses onPrepare to clear and hide the preview.
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPrepare();
			}
		});

		this.sendClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Send attachment and body of the shout
					Intent sendShoutIntent = new Intent(getActivity(), SendShoutService.class);
					Bundle bundle = new Bundle();

					// The service reads four values from the bundle: attachment type name,
					// content, attachment ID and the typed body.
					bundle.putString("CREATE_SHOUT_ATTACHMENT_TYPE",
							getAttachmentSource().getType().getAttachmentType().name());
					bundle.putString("CREATE_SHOUT_URL", getAttachmentSource()
							.getContent());
					bundle.putString("CREATE_SHOUT_ATTACHMENT_ID",
							getAttachmentSource().getId());
					bundle.putString("CREATE_SHOUT_BODY", shoutEditText.getText()
							.toString());
					// Create UUID AFTER setting all the previous data
					UUID sendStatusUUID = App.getInstance().getAppSession().createSend();
					bundle.putString("CREATE_SHOUT_SEND_STATUS_UUID",
							sendStatusUUID.toString());
					sendShoutIntent.putExtras(bundle);

					// A copy of the send intent is stored in the app session under the send UUID;
					// the original goes to the scheduler.
					Intent pendingIntent = new Intent(sendShoutIntent);
					App.getInstance().getAppSession().setPendingIntent(sendStatusUUID, pendingIntent);
					// The cast keeps only the low 32 bits of the millisecond clock, so the request
					// ID wraps around and may be negative.
					int requestId = (int) System.currentTimeMillis();
					ServiceScheduler.getInstance().launchService(
							new IntentRequest(sendShoutIntent, requestId, true));
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.slide_out_to_bottom);

				} catch (Exception e) {
					// Any failure is only logged and the activity stays open, so the typed text is
					// kept.
					RenlabexLog.errorWithDetail(TAG, "onClick", e.getMessage());
				}
			}
		};
		this.textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
				// Runs on every edit with the full current length.
				updateCharCounter(charSequence.length());
				int maxChars = getResources().getInteger(R.integer.max_shout_length);
				if (charSequence.length() <= maxChars) {
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		};
	}

	private void updateCharCounter(int count) {
		// Remaining count is the limit minus the length. For example, with a limit of 140 and 150
		// characters typed, it gives -10.
		int chars = getResources().getInteger(R.integer.max_shout_length) - count;
		String.format(getResources().getString(R.string.create_shout_char_counter), chars);
	}

	@Override
	public void onPrepare() {
		// The bitmap is cleared as well as hidden, so the old image is not kept in the view.
		this.previewImage.setImageBitmap(null);
		previewLayout.setVisibility(View.GONE); //Hide preview
	}

	@Override
	public void onImageSaved() {
	}

	@Override
	public void onDone() {
		// The layout holds both the preview and the delete button, so both appear together.
		this.previewLayout.setVisibility(View.VISIBLE); //Show layout preview and cancel button
	}

	private void hideKeyboard() {
		// Failures here are ignored, for example when no view has focus, so that focus lookup does
		// not throw.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	public Activity getHostActivity() {
		return this.getActivity();
	}

	@Override
	public void onPlainReady() {

	}

	@Override
	public void onVideoReady() {

	}

	@Override
	public void onVideoSubmitted() {
		previewImage.setVisibility(View.VISIBLE);
		// The thumbnail URL is derived from the source content by UserApi and loaded by Picasso
		// into the preview.
		ImageLoader.getPicasso().load(UserApi.getYoutubeThumbnail(attachmentSource.getContent())).into(previewImage);
		hideKeyboard();
	}

	@Override
	public void onLinkReady() {

	}

	@Override
	public void onLinkSubmitted() {

	}


	@Override
	public void onImageVerified() {
		previewImage.setVisibility(View.VISIBLE);

		// Loads the prepared upload file, not the raw path. It resizes to the list width with
		// height 0, which makes Picasso keep the aspect ratio.
		ImageLoader.getPicasso().load(this.prepareUploadFile(this.picUrl))
				.resize(ImageLoader.getInstance().getListBounds().getWidth(), 0).into(previewImage);
		hideKeyboard();
	}

	/**
	 * Decodes the image sampled within 1080x1080 and compares the bitmap's in-memory byte count
	 * with a limit of one megabyte under max_uploads_mbs. If it is over the limit, it writes a
	 * JPEG temp file at quality 100 minus the limit as a percent of the size. For example, a
	 * bitmap four times the limit gives 100 - 25 = 75. On a write failure it returns null.
	 */
	private File prepareUploadFile(String picUrl) {
		float mbs = UnitConverter.megabytesToBytes(App.getInstance().getResources()
				.getInteger(R.integer.max_uploads_mbs) - 1);
		/**
		 * If the picture source is too long, just set a max height or width here, otherwise set real
		 * max resolution.
		 */
		Bitmap bitmap = BitmapLoader.decodeSampledBitmap(1080, 1080,this.picUrl);
		File file = null;
		// Max upload file
		if (bitmap != null && bitmap.getByteCount() > mbs) {
			long size = bitmap.getByteCount();
			try {
				file = BitmapLoader.createTempImageFile(this.getActivity());
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				// Get percent of the original
				int compressValue = 100 - (int) ((mbs * 100f) / size);
				bitmap.compress(Bitmap.CompressFormat.JPEG, compressValue, fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				file = null;
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}
		} else {
			// A bitmap within the limit, or one that failed to decode, keeps the original file
			// path.
			file = new File(picUrl);
		}

		return file;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				this.getActivity().onBackPressed();
				return res;
			case R.id.menu_send:
				try {
					// Send attachment and body of the shout
					Intent sendShoutIntent = new Intent(getActivity(), SendShoutService.class);
					Bundle bundle = new Bundle();

					bundle.putString("CREATE_SHOUT_ATTACHMENT_TYPE",
							getAttachmentSource().getType().getAttachmentType().name());
					bundle.putString("CREATE_SHOUT_URL", getAttachmentSource()
							.getContent());
					bundle.putString("CREATE_SHOUT_ATTACHMENT_ID",
							getAttachmentSource().getId());
					bundle.putString("CREATE_SHOUT_BODY", shoutEditText.getText()
							.toString());
					// Create UUID AFTER setting all the previous data
					UUID sendStatusUUID = App.getInstance().getAppSession().createSend();
					bundle.putString("CREATE_SHOUT_SEND_STATUS_UUID",
							sendStatusUUID.toString());
					sendShoutIntent.putExtras(bundle);

					Intent pendingIntent = new Intent(sendShoutIntent);
					App.getInstance().getAppSession().setPendingIntent(sendStatusUUID, pendingIntent);
					int requestId = (int) System.currentTimeMillis();
					ServiceScheduler.getInstance().launchService(
							new IntentRequest(sendShoutIntent, requestId, true));
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.slide_out_to_bottom);

				} catch (Exception e) {
					RenlabexLog.errorWithDetail(TAG, "onClick", e.getMessage());
				}
				break;
			default:
				break;
		}
		res = super.onOptionsItemSelected(item);
		return res;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the menu containing the send item that onOptionsItemSelected handles.
		inflater.inflate(R.menu.menu_send, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

}

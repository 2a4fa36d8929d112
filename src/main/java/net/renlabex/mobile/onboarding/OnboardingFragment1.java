/*
 * Builds the first onboarding page, which on Lollipop and later replaces a static picture and text
 * with a looping bundled video sized to the picture's aspect ratio. The sizing and playback setup
 * run in a Runnable posted to the image view after the views are looked up. On older versions the
 * layout is left exactly as inflated.
 */
package net.renlabex.mobile.onboarding;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.renlabex.mobile.R;
import net.renlabex.mobile.utils.TextureVideoView;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.utils.DisplayUtils;

public class OnboardingFragment1 extends Fragment {

    private static final String TAG = OnboardingFragment1.class.getSimpleName();

    public static OnboardingFragment1 newInstance() {
        OnboardingFragment1 f = new OnboardingFragment1();
        return f;
    }
    private ImageView image;
    private TextureVideoView videoView;
    private View placeholder;

    private View videoLayout;
    private TextView textView;
    private TextView animatedText;

    public OnboardingFragment1() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.onboarding_1, container, false);

        image = (ImageView) view.findViewById(R.id.image);
        videoView = (TextureVideoView) view.findViewById(R.id.videoview);
        placeholder = view.findViewById(R.id.placeholder);
        videoLayout = view.findViewById(R.id.video_layout);
        textView = (TextView) view.findViewById(R.id.text);
        animatedText = (TextView) view.findViewById(R.id.text_animated);

        // Below Lollipop none of these views change, so the page shows whatever the layout's
        // default visibility gives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            animatedText.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
            // Posting defers the work until the view is attached and the main thread reaches it,
            // so the image drawable is in place when it is read.
            image.post(new Runnable() {
                public void run() {
                    int width = DisplayUtils.dpToPx(image.getDrawable().getIntrinsicWidth());
                    int height = DisplayUtils.dpToPx(image.getDrawable().getIntrinsicHeight());
                    // This page scales to the list bounds' full width, while the other onboarding
                    // pages use getWidth.
                    int aspectWidth = ImageLoader.getInstance().getListBounds().getFullWidth();
                    Log.d(TAG, "Aspect width " + Integer.toString(aspectWidth));
                    // Keeps the picture's aspect ratio at the target width. For example, a 720 by
                    // 1280 picture at width 1080 gives 1280 * 1080 / 720 = 1920.
                    int aspectHight = (height*aspectWidth)/width;
                    Log.d(TAG, "Aspect height " + Integer.toString(aspectHight));
                    // If either computed size is zero, the custom size is skipped and the video
                    // view keeps its layout size.
                    if(aspectWidth != 0 && aspectHight != 0) {
                        videoView.setCustomWidth(aspectWidth);
                        videoView.setCustomHeight(aspectHight);
                    }
                    // Builds an android.resource URI from the package name and the raw resource
                    // id, so the video plays from the APK itself.
                    videoView.setVideoPath("android.resource://" + getActivity().getPackageName()
                                                   + "/" + R.raw.onboarding_video_1);

                    videoView.requestFocus();
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared (MediaPlayer mediaPlayer){
                            // The placeholder covers the video area only until the player has
                            // prepared the video.
                            placeholder.setVisibility(View.GONE);
                        }
                    });
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        // Seeking back to the start and starting again on completion makes the
                        // video loop endlessly.
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            videoView.seekTo(0);
                            videoView.start();
                        }
                    });
                    videoView.start();
                }
            });
        }

        return view;
    }
}

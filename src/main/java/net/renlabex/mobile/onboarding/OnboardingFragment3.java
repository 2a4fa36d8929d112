/*
 * Builds the third onboarding page, which on Lollipop and later shows a looping bundled video. In
 * a Runnable posted to the image view, the video is sized to the image's aspect ratio at the list
 * width, pointed at its raw resource and started. Below Lollipop the inflated layout is left
 * unchanged.
 */
package net.renlabex.mobile.onboarding;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.renlabex.mobile.R;
import net.renlabex.mobile.utils.TextureVideoView;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.utils.DisplayUtils;

public class OnboardingFragment3 extends Fragment {

    public static OnboardingFragment3 newInstance() {
        OnboardingFragment3 f = new OnboardingFragment3();
        return f;
    }

    public OnboardingFragment3() {
    }

    private ImageView image;
    private TextureVideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.onboarding_3, container, false);

        image = (ImageView) view.findViewById(R.id.image);
        videoView = (TextureVideoView) view.findViewById(R.id.videoview);

        // The video view is only made visible on Lollipop and later, so older versions keep the
        // layout's default visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoView.setVisibility(View.VISIBLE);
            // The posted Runnable runs after the view is attached, so the image drawable can be
            // read for its dimensions.
            image.post(new Runnable() {
                public void run() {
                    int width = DisplayUtils.dpToPx(image.getDrawable().getIntrinsicWidth());
                    int height = DisplayUtils.dpToPx(image.getDrawable().getIntrinsicHeight());
                    int aspectWidth = ImageLoader.getInstance().getListBounds().getWidth();

                    // Scales the image height to the target width. For example, a 640 by 480 image
                    // at width 1080 gives 480 * 1080 / 640 = 810.
                    int aspectHight = (height*aspectWidth)/width;
                    // A zero width or height leaves the layout's own size in place.
                    if(aspectWidth != 0 && aspectHight != 0) {
                        videoView.setCustomWidth(aspectWidth);
                        videoView.setCustomHeight(aspectHight);
                    }
                    // The URI names the raw resource by package name and id, so no file access is
                    // needed.
                    videoView.setVideoPath("android.resource://" + getActivity().getPackageName()
                                                   + "/" + R.raw.onboarding_video_3);
                    videoView.requestFocus();
                    // The prepared listener does nothing on this page, because there is no
                    // placeholder to hide.
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared (MediaPlayer mediaPlayer){
                        }
                    });

                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        // Restarting from position 0 on completion loops the video.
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

/*
 * Shows one animated image from a URL with Fresco. newInstance stores the URL in the arguments and
 * onCreate reads it back. onCreateView builds a controller that loads the image into the drawee
 * view. The progress view is hidden and playback started only when the final image comes with an
 * animatable.
 */
package net.renlabex.mobile.fragments;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import net.renlabex.mobile.R;

public class WebmFragment extends Fragment {

  private static final String TAG = WebmFragment.class.getSimpleName();
  /**
   * Read from the "url" argument in onCreate and parsed in onCreateView, so the fragment must be
   * created through newInstance.
   */
  private String url;
  private View progressBar;

  // newInstance constructor for creating fragment with arguments
  public static WebmFragment newInstance(String url) {
    WebmFragment fragment = new WebmFragment();
    Bundle args = new Bundle();
    args.putString("url", url);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      url = getArguments().getString("url");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_webm, container, false);
    SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.gifView);
    Uri uri = Uri.parse(url);
    progressBar = view.findViewById(R.id.progressBar);

    ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
      @Override
      public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo,
          @Nullable Animatable animatable) {
        startAnimation(id, imageInfo, animatable);
      }

      // A still image yields a null animatable, so in that case the progress view stays visible
      // and nothing is started.
      public void startAnimation(String id, final @Nullable ImageInfo imageInfo, final @Nullable Animatable animatable) {
        // If the animatable is not null, animation can be started by start() method.
        if (animatable != null) {
          progressBar.setVisibility(View.GONE);
          animatable.start();
        }
      }

    };

    // Build controller
    DraweeController controller = Fresco.newDraweeControllerBuilder()
        .setUri(uri)
        .setControllerListener(controllerListener)
        .build();
    // set the controller to the SimpleDraweeView
    draweeView.setController(controller);

    Log.d(TAG, "Url: " + url);

    return view;
  }
}

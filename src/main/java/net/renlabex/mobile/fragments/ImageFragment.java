/*
 * Lets the user pick a picture for a new image shout from a three-column grid, or take a new one
 * with the camera. A loader fills the shared photos list through listener callbacks that run on
 * the UI thread, and the adapter draws from that same list. Tapping the leading placeholder entry
 * checks camera permission and starts a capture. Tapping a photo records its path and opens
 * CreateImgShoutFragment. A successful capture comes back through onActivityResult, which recovers
 * the path and opens the same editor.
 */
package net.renlabex.mobile.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.CreateImgShoutFragment;
import net.renlabex.mobile.R;
import net.renlabex.mobile.adapters.PhotoGalleryAdapter;
import net.renlabex.mobile.uri.UriPair;
import net.renlabex.mobile.utils.BitmapLoader;
import net.renlabex.mobile.utils.CameraImageLoader;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.utils.DialogUtils;

public class ImageFragment extends Fragment implements
    LoaderManager.LoaderCallbacks,
    PhotoGalleryAdapter.OnItemClickListener {

  private static final String TAG = ImageFragment.class.getSimpleName();
  private RecyclerView recyclerView;
  private StaggeredGridLayoutManager layoutManager;
  private PhotoGalleryAdapter adapter;
  /**
   * List shared with the adapter. Index 0 holds a UriPair of two nulls that serves as the camera
   * button, and later entries hold a thumbnail as first element and the image location as second.
   */
  private List<UriPair> photos;
  private ProgressBar progressBar;
  /**
   * Path of the image being opened or captured; it is mirrored in App.lastPeriod so
   * onActivityResult can recover it when this field is null.
   */
  private String selectedPath;

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    handleLoadedPhotos(loader, (List<UriPair>) data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_create_img_shout, container, false);

    // Without storage read permission the host activity is finished and the views are never set
    // up, so the adapter stays null and onResume skips the refresh.
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      getActivity().finish();
    } else {
      initViews(view);
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        getActivity().onBackPressed();
        return true;
      default:
        return false;
    }
  }

  public static ImageFragment newInstance() {
    return new ImageFragment();
  }

  private void initViews(View rootView) {
    recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_create_img_shout_rv);
    recyclerView.setHasFixedSize(true);
    progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_create_img_shout_pb);

    photos = new ArrayList<>();
    adapter = new PhotoGalleryAdapter(photos, this);
    layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(new SpacingDecoration(4));

    // restartLoader makes every new view build a new CameraImageLoader, bound to this view's list
    // and listener.
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    // Each callback returns early once the fragment is detached and applies its change through
    // runOnUiThread, where the adapter reads the list.
    CameraImageLoader cameraImageLoader = new CameraImageLoader(getActivity(), new ImageLoadListener() {
      @Override
      public void onPhotoLoaded(final UriPair photo, final int position) {
        if (!ImageFragment.this.isAdded() || ImageFragment.this.getActivity() == null) {
          return;
        }
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The entry at position is updated in place only when a thumbnail arrived; the
            // progress bar is hidden and the grid redrawn either way.
            if (photo.getFirst() != null) {
              photos.get(position).setFirst(photo.getFirst());
              photos.get(position).setSecond(photo.getSecond());
            }
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
          }
        });
      }

      @Override
      public void onPhotosLoaded(final List<UriPair> photos) {
        if (!ImageFragment.this.isAdded() || ImageFragment.this.getActivity() == null) {
          return;
        }
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Add action button
            ImageFragment.this.photos.add(0, new UriPair(null, null));
            ImageFragment.this.photos.addAll(photos);

            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
          }
        });
      }
    });
    return cameraImageLoader;
  }

  public void handleLoadedPhotos(Loader<List<UriPair>> loader, List<UriPair> data) {
    Log.d(TAG, "onLoadFinished");

    if (data != null) {
      // Fills the list only while it is empty, so a repeated delivery does not append the same
      // photos twice; entries without a thumbnail are dropped.
      if (photos == null || photos.size() == 0) {
        // Add button to add a picture
        photos.add(0, new UriPair(null, null));

        // Skip pictures without thumbnail.
        for (UriPair photo : data) {
          if (photo.getFirst() != null) {
            photos.add(photo);
          }
        }
      }
      if (progressBar.getVisibility() == View.VISIBLE) {
        progressBar.setVisibility(View.GONE);
      }
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {

  }

  @Override
  public void onItemClick (View view, int i) {
    // Any entry whose first element is null, such as the placeholder at index 0, acts as the
    // camera button.
    if (photos.get(i).getFirst() == null) {
      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        // If the user has declined before, a dialog explains the need and requests permission on
        // Yes; otherwise the request is made at once. Both use request code 1.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
          DialogUtils.createTitledTwoButtonDialog(getActivity(),
                  R.string.msg_accept_camera_permission_title, R.string.yes, R.string.no,
                  R.string.msg_accept_camera_permission,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      ImageFragment.this.requestPermissions(
                              new String[]{Manifest.permission.CAMERA},
                              1);
                    }}, DialogUtils.NO_OP_LISTENER).show();

        } else {
          requestPermissions(
                  new String[]{Manifest.permission.CAMERA},
                  1);
        }

      } else {
        launchCamera();
      }
    } else {
      // The second element is the image location; its string form is the path passed to the
      // editor.
      selectedPath = photos.get(i).getSecond().toString();
      // Cache the path app-wide
      App.lastPeriod = photos.get(i).getSecond().toString();
      showImageDetail(selectedPath);
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         @NonNull final String[] permissions, @NonNull final int[] grantResults) {
    // Only code 1, the camera request, is handled; if permission is denied, nothing happens.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchCamera();
        }
      }
    }

  }

  /**
   * Replaces the content of R.id.container with the editor for path and adds the change to the
   * back stack, so Back returns to the grid.
   */
  private void showImageDetail(String path) {
    getActivity().getSupportFragmentManager().beginTransaction()
        .replace(R.id.container, CreateImgShoutFragment.newInstance(path))
        .addToBackStack(null).commit();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 0 is the capture started by launchCamera; a cancelled capture does nothing.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 0:
          // selectedPath is null when the fragment was recreated while the camera was open;
          // App.lastPeriod still holds the path written by launchCamera.
          if (selectedPath == null) {
            selectedPath = App.lastPeriod;
          }
          // On release 4.4.2 the captured file is not passed to ImageLoader.insertImage; on other
          // releases it is inserted before the editor opens.
          if (!Build.VERSION.RELEASE.equals("4.4.2")) {
            ImageLoader.insertImage(selectedPath, getActivity());
          }
          showImageDetail(selectedPath);
          break;
        default:
          super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  /**
   * The camera app writes a full-size photo into a new file through a FileProvider content URI,
   * and the result returns with code 0. If no camera app resolves, nothing happens; if the file
   * cannot be created, only a toast is shown.
   */
  private void launchCamera() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = BitmapLoader.createImageFile(getContext());
        selectedPath = photoFile.getAbsolutePath();
        App.lastPeriod = photoFile.getAbsolutePath();
      } catch (IOException ex) {
        // Error occurred while creating the File
        Log.e(TAG, "Could not create image file", ex);
        Toast.makeText(getContext(), R.string.save_image_error, Toast.LENGTH_SHORT).show();
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        // The authority is the package name plus ".provider"; FileProvider.getUriForFile throws
        // IllegalArgumentException when no provider with that authority is declared.
        Uri tmpUri = FileProvider.getUriForFile(getContext(),
            getContext().getApplicationContext().getPackageName() + ".provider",
            photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
        startActivityForResult(takePictureIntent, 0);
      }
    }
  }

  /**
   * Adds spacing pixels on the left, right and bottom of every item. With the value 4 used for the
   * grid, neighbouring columns are 8 pixels apart and rows 4 pixels apart; only the item at
   * position 0 also gets a top inset.
   */
  public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingDecoration(int spacing) {
      this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      //We can supply forced insets for each item view here in the Rect
      outRect.left = spacing;
      outRect.right = spacing;
      outRect.bottom = spacing;

      //Add top margin only for the first item to avoid double space between items
      if(parent.getChildPosition(view) == 0)
        outRect.top = spacing;
    }
  }

  /**
   * Callbacks used by the CameraImageLoader built in onCreateLoader: onPhotosLoaded delivers the
   * whole list, and onPhotoLoaded replaces one entry by its position.
   */
  public interface ImageLoadListener {

    void onPhotoLoaded(UriPair photo, int position);

    void onPhotosLoaded(List<UriPair> photos);
  }
}

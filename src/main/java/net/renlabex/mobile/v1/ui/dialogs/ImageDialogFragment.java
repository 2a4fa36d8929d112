/*
 * Dialog fragment whose whole content is one ImageView. It loads the URL set beforehand through
 * Picasso and closes on a tap.
 */
package net.renlabex.mobile.v1.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.media.ImageLoader;

/**
 * Shows an image of a comment at full width; a tap closes it.
 */
public class ImageDialogFragment extends DialogFragment {

    /**
     * Held only in this field, so it must be set before the dialog is shown.
     */
    private String imageUrl;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the title bar; this has to happen before the dialog's content is set, which is
        // why it runs here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView imageView = new ImageView(getActivity());
        // Lets the view take the image's aspect ratio instead of keeping the size of an empty
        // view.
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // If the load fails, the error placeholder is shown in place of the image.
        ImageLoader.getPicasso().load(imageUrl).error(R.mipmap.attachment_placeholder_error).into(imageView);
        return imageView;
    }
}

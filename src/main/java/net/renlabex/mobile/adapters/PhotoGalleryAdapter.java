/*
 * Shows a list of photo slots from UriPair entries. An entry whose first URI is null gets the
 * camera placeholder layout, and every other entry gets an image decoded from that URI.
 * getItemViewType picks the layout per entry, onCreateViewHolder inflates it and onBindViewHolder
 * fills only photo holders. Taps on either image report the holder's adapter position to the
 * listener given at construction.
 */
package net.renlabex.mobile.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.uri.UriPair;
import net.renlabex.mobile.utils.BitmapLoader;

public class PhotoGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_PHOTO = 1;

    private OnItemClickListener _clickListener;
    private List<UriPair> _photos;
    private Context _context;

    /**
     * The list is stored as given, not copied; a null list counts as zero items.
     */
    public PhotoGalleryAdapter(List<UriPair> photos, OnItemClickListener clickListener) {
        _photos = photos;
        this._clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    RecyclerView.ViewHolder viewHolder;
	    _context = parent.getContext();

	    if(viewType == TYPE_PHOTO){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.photo_gallery_item, parent, false);
            viewHolder = new PhotoHolder(v);
        } else if(viewType == TYPE_EMPTY){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.photo_gallery_item_empty, parent, false);
            viewHolder = new EmptyHolder(v);

        } else {
            // Any type other than the two that getItemViewType produces fails here.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	    // Empty holders need no binding, since their camera image comes from the layout.
	    if(holder instanceof PhotoHolder){
		    PhotoHolder photoHolder = (PhotoHolder) holder;
		    if(_photos.get(position).getFirst() != null)  {
                // The first URI's string form is passed with 1080 by 1080 as the requested size;
                // getItem returns Object, hence the cast.
                Bitmap bitmap = BitmapLoader.decodeSampledBitmap(1080, 1080, ((UriPair)getItem(position)).getFirst().toString());
                photoHolder._ivPhotoItem.setImageBitmap(bitmap);
            }
		}
    }

    /**
     * Returns the raw UriPair typed as Object, so callers cast it.
     */
    public Object getItem(int position) {
	    return _photos.get(position);
    }

    @Override
    public int getItemCount() {
	    // A null list yields no items, so getItemViewType and binding never index it.
	    return _photos != null ? _photos.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
	    // The layout depends only on whether the first URI is set, so setting or clearing it
	    // changes the entry's view type.
	    return _photos.get(position).getFirst() == null ? TYPE_EMPTY : TYPE_PHOTO;
    }

    /**
     * Receives the tapped view and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Inner, not static, so its click handler can read the adapter's listener.
     */
    public class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView _ivPhotoItem;

        public PhotoHolder(View itemView) {
            super(itemView);
            _ivPhotoItem = (ImageView) itemView.findViewById(R.id.photo_gallery_item_iv);
            _ivPhotoItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (_clickListener != null) {
                _clickListener.onItemClick(v, this.getAdapterPosition());
            }
        }
    }

    public class EmptyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView _ivCamera;

        public EmptyHolder(View itemView) {
            super(itemView);
            _ivCamera = (ImageView) itemView.findViewById(R.id.camera_item_iv);
            _ivCamera.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(_clickListener != null)  {
                int adapterPosition = this.getAdapterPosition();
                // NO_POSITION means the holder has no current position, such as during a removal,
                // and such taps are dropped.
                if(adapterPosition != RecyclerView.NO_POSITION){
                    _clickListener.onItemClick(v, adapterPosition);
                }
            }
        }
    }

}

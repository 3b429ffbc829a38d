/*
 * Lists images given as Uris through Glide, with remove, image and scan taps forwarded to
 * ImageActionListener by adapter position. Sizing depends on the count: with several images each
 * item fills the height and wraps its width, and a single image fills the width and wraps its
 * height. The editable flag picks a cross-fade load and keeps the remove button visible. When it
 * is false, the remove button is hidden. setImages replaces the whole list, and updateImages
 * reports a removal at one index. Each of them refreshes the cached item count.
 */
package com.mellezo.board;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {
    private RequestManager glide;
    private ArrayList<Uri> uris;
    /**
     * Boxed Boolean that is unboxed in onBindViewHolder, so it must not be null or binding throws
     * a NullPointerException.
     */
    private Boolean editable;
    private int itemCount;
    private final ImageActionListener listener;

    public interface ImageActionListener{
        void onRemoveClicked(int index);
        void onImageClicked(int index);
        void onScanClicked(int index);
    }

    public ImageAdapter(RequestManager glide, ArrayList<Uri> uris, Boolean editable, ImageActionListener listener){
        this.glide = glide;
        this.uris = uris;
        this.editable = editable;
        itemCount = uris.size();
        this.listener = listener;
    }

    public void setImages(ArrayList<Uri> uris){
        this.uris = uris;
        notifyDataSetChanged();
        itemCount = uris.size();
    }

    /**
     * Meant for one removal: the caller passes the new, shorter list and the index that left it.
     * For example, with four images and index 1 removed, the new list has 3 items, item 1 is
     * reported removed, and positions from 1 on are rebound so that their later click positions
     * match the shifted list.
     */
    public void updateImages(int index, ArrayList<Uri> uris){
        this.uris = uris;
        itemCount = uris.size();
        // notify the adapter about the items from index onward
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, itemCount);
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.single_image, parent, false);
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(final ImageHolder holder, int position) {

        ViewGroup.LayoutParams containerParams = holder.container.getLayoutParams();
        ViewGroup.LayoutParams imageParams = holder.image.getLayoutParams();
        // The size test uses getItemCount, so it follows the cached count and not uris.size()
        // directly.
        if(getItemCount()>1) {
            containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            containerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            imageParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else {
            containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            imageParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Only the container's params are set again here; imageParams was changed in place on the
        // same object.
        holder.container.setLayoutParams(containerParams);

        // The disk cache is off in both branches, and the memory cache is skipped in both as well,
        // so every bind decodes the image again from its Uri.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        // Only the editable branch adds a cross-fade; otherwise the image appears without a
        // transition.
        if(editable) {
            options.skipMemoryCache(true);
            glide.load(uris.get(position)).apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.image);
        }
        else{
            options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
            glide.load(uris.get(position))
                    .apply(options)
                    .into(holder.image);
        }
        Log.e("IMAGE", "Loaded sucessfully for "+position+" , URI was "+uris.get(position));

        // editable is fixed for the whole adapter, so every recycled holder gets the same
        // remove-button visibility and it never needs to be turned back on.
        if(!editable)
            holder.removeButton.setVisibility(View.GONE);
        // The scan button is hidden on every bind, whatever the editable flag.
        holder.scanButton.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView image;
        ImageView scanButton;
        RelativeLayout container;
        ImageView removeButton;

        public ImageHolder(View itemView) {
            super(itemView);
            // The item's own onClick is empty; the taps that do something are handled by the child
            // listeners set below.
            itemView.setOnClickListener(this);
            container = itemView.findViewById(R.id.single_image_with_close);
            image = itemView.findViewById(R.id.single_image_view);
            removeButton = itemView.findViewById(R.id.remove_button);

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an update is
                    // pending, so listeners may receive -1.
                    listener.onRemoveClicked(getAdapterPosition());
                }
            });

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onImageClicked(getAdapterPosition());
                }
            });

            scanButton = itemView.findViewById(R.id.scan_text_button);

            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onScanClicked(getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View view){

        }
    }
}

package com.mellezo.board;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.i;

import java.util.ArrayList;

/**
 * Shows a row of image URIs loaded through Glide. The remove button is shown only when editable,
 * and the scan button is always hidden.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {
    private i glide;
    private ArrayList<Uri> uris;
    private Boolean editable;
    /**
     * getItemCount returns this field, not uris.size(), so setImages and updateImages must keep it
     * in step with uris.
     */
    private int itemCount;
    private final ImageActionListener listener;

    public interface ImageActionListener{
        void onRemoveClicked(int index);
        void onImageClicked(int index);
        void onScanClicked(int index);
    }

    public ImageAdapter(i glide, ArrayList<Uri> uris, Boolean editable, ImageActionListener listener){
        this.glide = glide;
        this.uris = uris;
        this.editable = editable;
        itemCount = uris.size();
        this.listener = listener;
    }

    /**
     * Holds the caller's list itself, so later changes the caller makes to it are seen at the next
     * bind.
     */
    public void setImages(ArrayList<Uri> uris){
        this.uris = uris;
        notifyDataSetChanged();
        itemCount = uris.size();
    }

    public void updateImages(int index, ArrayList<Uri> uris){
        // The list and count are replaced before the notify calls, so the refresh sees the new
        // size.
        this.uris = uris;
        itemCount = uris.size();
        // notify the adapter about the items from index onward
        d(index);
        a(index, itemCount);
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.single_image, parent, false);
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(final ImageHolder holder, int position) {

        ViewGroup.LayoutParams params1 = holder.container.getLayoutParams();
        ViewGroup.LayoutParams params2 = holder.image.getLayoutParams();
        // Several images sit side by side at full height with natural width. A single image fills
        // the width at natural height. Only the container params are set again; the image params
        // are changed in place.
        if(getItemCount()>1) {
            params1.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else {
            params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        holder.container.setLayoutParams(params1);

        com.bumptech.glide.f.e options = new com.bumptech.glide.f.e()
                .b(com.bumptech.glide.load.engine.i.b);

        if(editable) {
            options.b(true);
            glide.a(uris.get(position)).a(options)
                    .a(com.bumptech.glide.load.c.c.c.c())
                    .a(holder.image);
        }
        else{
            options.b(true).b(com.bumptech.glide.load.engine.i.b);
            glide.a(uris.get(position))
                    .a(options)
                    .a(holder.image);
        }
        Log.e("IMAGE", "Loaded sucessfully for "+position+" , URI was "+uris.get(position));

        // The remove button is hidden only for read-only lists.
        if(!editable)
            holder.removeButton.setVisibility(View.GONE);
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

        /**
         * Remove, image and scan taps report the holder's position to the listener. A tap
         * elsewhere on the item does nothing.
         */
        public ImageHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            container = (RelativeLayout)itemView.findViewById(R.id.single_image_with_close);
            image = (ImageView)itemView.findViewById(R.id.single_image_view);
            removeButton = (ImageView)itemView.findViewById(R.id.remove_button);

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRemoveClicked(e());
                }
            });

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onImageClicked(e());
                }
            });

            scanButton = (ImageView)itemView.findViewById(R.id.scan_text_button);

            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onScanClicked(e());
                }
            });
        }

        @Override
        public void onClick(View view){

        }
    }
}

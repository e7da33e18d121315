/*
 * Binds a list of file models to grid cells and decodes each cell's picture from its path every
 * time the cell is bound. Selection lives in a SparseBooleanArray keyed by adapter position.
 * toggleSelection and removeSelection change it and ask the RecyclerView to rebind, and
 * onBindViewHolder reads it to pick the cell's background colour and image alpha. Callers read the
 * count and the selected positions to act on the chosen files.
 */
package com.nordanix.ifiledownloader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordanix.ifiledownloader.ImageFileModel;
import com.nordanix.ifiledownloader.R;

import java.util.ArrayList;

/**
 * The grid of downloaded files: one cell per file with its picture, or a frame of the video for an
 * .mp4. It keeps the multi-select state, keyed by adapter position; a selected cell gets the accent
 * frame and a faded picture.
 */
public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ImageFileModel> files;
    /**
     * Only selected positions are stored, each mapped to true, so size() equals the number of
     * selected cells.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    /**
     * The type names what the grid lists ("Files"); every cell is drawn the same way.
     */
    public VideosAdapter(Context context, ArrayList<ImageFileModel> files, String type) {
        this.context = context;
        this.files = files;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String path = files.get(position).getImageFilePath();
        Bitmap bitmap;
        // endsWith is case-sensitive, so a name ending in .MP4 is decoded as an image.
        if (path.endsWith(".mp4")) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            // A quarter of the full size is enough for a two-column grid.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 divides each side by four, so a 4000 by 3000 photo decodes to 1000 by
            // 750.
            options.inSampleSize = 4;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        holder.image.setImageBitmap(bitmap);
        // get returns false for a position that was never put, so unselected cells need no entry.
        boolean selected = selectedItems.get(position);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, selected ? R.color.cellSelected : R.color.cell));
        holder.image.setAlpha(selected ? 0.6f : 1f);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        // Only this position is rebound, because the selection changes nothing but this cell's
        // colour and alpha.
        notifyItemChanged(position);
    }

    public void removeSelection() {
        // The array is replaced rather than cleared, so an array taken earlier from getSelectedIds
        // keeps its old entries. Every cell is rebound to drop the selected look.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItems;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imgFile);
        }
    }
}

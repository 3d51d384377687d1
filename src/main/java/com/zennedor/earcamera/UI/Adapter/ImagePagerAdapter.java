/*
 * Supplies the ViewPager2 pages of the image detail screen: each page inflates one ImageView
 * layout, and Glide loads the image at that position, parsing its URI string.
 */
package com.zennedor.earcamera.UI.Adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennedor.earcamera.R;

import java.util.List;

/**
 * 图片详情页 ViewPager2 的页面, 每页一张图片
 */
public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ViewHolder> {

    private final Context context;
    private final List<String> uriStrings;

    public ImagePagerAdapter(Context context, List<String> uriStrings) {
        this.context = context;
        // The list is kept by reference, not copied, so a caller that changes it must also notify
        // this adapter.
        this.uriStrings = uriStrings;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_picture_view_page2_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide ties the load to the context's lifecycle and cancels any earlier request on a
        // recycled holder's ImageView before starting this one.
        Glide.with(context).load(Uri.parse(uriStrings.get(position))).into(holder.photoView);
    }

    @Override
    public int getItemCount() {
        return uriStrings.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.photoView);
        }
    }
}

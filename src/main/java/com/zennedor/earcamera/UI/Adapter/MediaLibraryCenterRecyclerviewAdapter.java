/*
 * Binds media library items to grid cells, each showing a thumbnail, a play badge for videos and,
 * while select mode is on, a selection mark. The list is swapped in by reference, and select mode
 * is toggled through setters that rebind every cell. In select mode a tap flips the item's
 * isSelected flag and updates its mark in place before the listener hears the position, so the
 * page counts selections from the same list objects.
 */
package com.zennedor.earcamera.UI.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.UI.Model.MediaModelInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体库网格: 缩略图, 视频标记, 选择模式下的选中标记
 */
public class MediaLibraryCenterRecyclerviewAdapter extends RecyclerView.Adapter<MediaLibraryCenterRecyclerviewAdapter.ViewHolder> {

    // The activity's own list: it removes items from it and then calls notifyDataSetChanged.
    private List<MediaModelInfo> media_model_list = new ArrayList<>();
    /**
     * The flag is read both at bind time and at tap time, so switching modes needs the full
     * refresh that the setter does.
     */
    private boolean is_select_mode = false;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setMedia_model_list(List<MediaModelInfo> media_model_list) {
        this.media_model_list = media_model_list;
        notifyDataSetChanged();
    }

    public void setIs_select_mode(boolean is_select_mode) {
        this.is_select_mode = is_select_mode;
        // Every visible cell must show or hide its selection mark, so all of them are rebound.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_library_center_recyclerview_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaModelInfo media_model_info = media_model_list.get(position);
        // 视频显示第一帧图片, 没有第一帧图片时由Glide从视频取帧; 图片直接显示
        Object source = media_model_info.is_video && media_model_info.fist_frame_image_path != null
                ? new File(media_model_info.fist_frame_image_path) : media_model_info.imageUri;
        Glide.with(holder.itemView.getContext()).load(source).into(holder.imageview);
        holder.video_play_imageview.setVisibility(media_model_info.is_video ? View.VISIBLE : View.GONE);
        holder.select_imageview.setVisibility(is_select_mode ? View.VISIBLE : View.GONE);
        // The mark is set on every bind, in either mode, so a recycled cell never keeps another
        // item's selected state.
        set_select_image(holder, media_model_info);

        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tap happens, not captured at bind, because inserts or
            // removals since binding shift it; NO_POSITION means the cell is being removed, so the
            // tap is dropped.
            int current_position = holder.getAdapterPosition();
            if (current_position == RecyclerView.NO_POSITION) {
                return;
            }
            // 选择模式下先切换选中状态并刷新, 再通知页面统计选中数
            if (is_select_mode) {
                // The item is looked up by the current position rather than the bound one, so the
                // toggle lands on the item now under the finger.
                MediaModelInfo item = media_model_list.get(current_position);
                item.isSelected = !item.isSelected;
                // Only this cell's image changes, so a tap needs no full rebind.
                set_select_image(holder, item);
            }
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(current_position);
            }
        });
    }

    private void set_select_image(ViewHolder holder, MediaModelInfo media_model_info) {
        holder.select_imageview.setImageResource(media_model_info.isSelected
                ? R.mipmap.media_select_icon : R.mipmap.media_library_select_background);
    }

    @Override
    public int getItemCount() {
        return media_model_list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageview;
        ImageView video_play_imageview;
        ImageView select_imageview;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageview = itemView.findViewById(R.id.imageview);
            video_play_imageview = itemView.findViewById(R.id.video_play_imageview);
            select_imageview = itemView.findViewById(R.id.select_imageview);
        }
    }
}

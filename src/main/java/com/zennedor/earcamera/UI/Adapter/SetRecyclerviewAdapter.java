/*
 * Shows a list of title strings, one row each, and reports taps by adapter position to a single
 * listener; the list is replaced by reference and every row is rebound each time it is replaced.
 */
package com.zennedor.earcamera.UI.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennedor.earcamera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页列表, 每行一个标题, 整行可点击
 */
public class SetRecyclerviewAdapter extends RecyclerView.Adapter<SetRecyclerviewAdapter.ViewHolder> {

    private List<String> data_array = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setData_array(List<String> data_array) {
        // The caller's list itself is kept; passing null would make getItemCount throw on the next
        // layout.
        this.data_array = data_array;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_set_recyclerview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.title_textview.setText(data_array.get(position));
        // The click lambda is rebuilt on each bind but looks the position up when tapped, so moves
        // after binding are followed and a row being removed, at NO_POSITION, reports nothing.
        holder.itemView.setOnClickListener(v -> {
            int current_position = holder.getAdapterPosition();
            // The listener field is read at tap time, so a listener set or cleared after binding
            // still takes effect.
            if (onItemClickListener != null && current_position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(current_position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data_array.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_textview;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title_textview = itemView.findViewById(R.id.title_textview);
        }
    }
}

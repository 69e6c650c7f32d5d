/*
 * Binds each preset row from four parallel string lists read at the same position, with the row
 * count taken from the names list, so every other list must be at least as long. At bind time the
 * row's logo is looked up by drawable name and its lock icon is set from the row's flag. A tap
 * forwards the row's current position to the single listener set from outside.
 */
package com.lanmetra.drumpadsm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.drumpadsm.R;

import java.util.ArrayList;

/**
 * Rows of the preset list: logo, name, tag, and a lock mark on presets that are not free. The
 * lists are index-aligned; a tap reports the row position, which the fragment maps to a preset.
 */
public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<String> names;
    private final ArrayList<String> tags;
    private final ArrayList<String> logoNames;
    private final ArrayList<String> flags;
    /**
     * Set through setOnItemClickListener; it must be set before any row is tapped, because the
     * click handler calls it without a null check.
     */
    private OnItemClickListener listener;

    public PresetAdapter(Context context, ArrayList<String> names, ArrayList<String> tags, ArrayList<String> logoNames,
                         ArrayList<String> flags, ArrayList<Integer> indices) {
        this.context = context;
        this.names = names;
        this.tags = tags;
        this.logoNames = logoNames;
        this.flags = flags;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preset, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.name.setText(names.get(position));
        holder.tag.setText(tags.get(position));
        // getIdentifier resolves the logo's drawable from its name within this package on every
        // bind; a name with no matching drawable gives the id 0.
        holder.logo.setImageResource(context.getResources().getIdentifier(logoNames.get(position), "drawable", context.getPackageName()));
        // isFree "0" marks a paid preset.
        holder.lock.setVisibility("0".equals(flags.get(position)) ? View.VISIBLE : View.GONE);
        // A fresh click handler is set on every bind, because a recycled holder may now show a
        // different preset.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is tapped, not captured at bind time, so it
                // matches the row's place in the list at that moment.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final TextView tag;
        final ImageView lock;

        ViewHolder(View view) {
            super(view);
            logo = (ImageView) view.findViewById(R.id.image_view_preset_logo);
            name = (TextView) view.findViewById(R.id.text_view_preset_name);
            tag = (TextView) view.findViewById(R.id.text_view_preset_tag);
            lock = (ImageView) view.findViewById(R.id.image_view_preset_lock);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}

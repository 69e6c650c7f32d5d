/*
 * Shows one row per recording from two index-aligned lists, with the count taken from names, and
 * turns every user action into a call on one RecordsAdapterListener. A tap on the row, the three
 * buttons and a swipe from PresetItemTouchCallback all end in that listener. Deleting by button or
 * by swipe both go through requestDelete, so the listener gets the file name either way. The
 * listener must be set before any tap or swipe.
 */
package com.lanmetra.drumpadsm.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanmetra.drumpadsm.R;

import java.util.ArrayList;

/**
 * Rows of the recordings list: file name, duration, and share, rename and delete buttons. The
 * lists belong to the fragment, which changes them and then notifies this adapter.
 */
public class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.ViewHolder> {

    private final ArrayList<String> names;
    private final ArrayList<String> durations;
    private RecordsAdapterListener listener;

    public RecordsAdapter(ArrayList<String> names, ArrayList<String> durations) {
        this.names = names;
        this.durations = durations;
    }

    public void setListener(RecordsAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the listener to confirm deleting the recording at this position.
     */
    public void requestDelete(int position) {
        // The name is read from names at the given position, so the list must still hold that row
        // when this is called; the listener decides whether and how to delete.
        listener.onRecordDelete(position, names.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.name.setText(names.get(position));
        holder.duration.setText(durations.get(position));
        // Positions are read at click time, since rows shift when one is removed.
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int at = holder.getAdapterPosition();
                // The clicked view is compared with the holder's buttons; any other view is the
                // row itself and goes to onRecordClick together with the view.
                if (v == holder.share) {
                    listener.onRecordShare(at, names.get(at));
                } else if (v == holder.rename) {
                    listener.onRecordRename(at);
                } else if (v == holder.delete) {
                    requestDelete(at);
                } else {
                    listener.onRecordClick(v, at);
                }
            }
        };
        // The same handler instance is attached to the row and to each button, so the comparisons
        // in onClick decide which action runs.
        holder.itemView.setOnClickListener(clicks);
        holder.share.setOnClickListener(clicks);
        holder.rename.setOnClickListener(clicks);
        holder.delete.setOnClickListener(clicks);
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView duration;
        final Button share;
        final Button rename;
        final Button delete;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.text_view_record_name);
            duration = (TextView) view.findViewById(R.id.text_view_record_duration);
            share = (Button) view.findViewById(R.id.button_record_share);
            rename = (Button) view.findViewById(R.id.button_record_rename);
            delete = (Button) view.findViewById(R.id.button_record_delete);
        }
    }

    /**
     * Callbacks for a row's actions; each position is the adapter position at the moment of the
     * tap or swipe, and share and delete also receive the file name shown in that row.
     */
    public interface RecordsAdapterListener {
        void onRecordClick(View view, int position);

        void onRecordDelete(int position, String fileName);

        void onRecordShare(int position, String fileName);

        void onRecordRename(int position);
    }
}

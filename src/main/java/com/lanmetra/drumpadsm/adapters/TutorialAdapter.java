/*
 * Shows the basic tutorials from three index-aligned lists, with the row count taken from titles,
 * and reports a tapped row's position to one listener. Thumbnails are drawable resource ids used
 * directly, not names looked up at bind time. The listener has to be set before any row is tapped.
 */
package com.lanmetra.drumpadsm.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.drumpadsm.R;

import java.util.ArrayList;

/**
 * Rows of the basic tutorials list: thumbnail, title and description.
 */
public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.ViewHolder> {

    private final ArrayList<String> titles;
    private final ArrayList<String> descriptions;
    /**
     * Drawable resource ids, passed straight to setImageResource.
     */
    private final ArrayList<Integer> thumbnails;
    private TutorialAdapterListener listener;

    public TutorialAdapter(ArrayList<String> titles, ArrayList<String> descriptions, ArrayList<Integer> thumbnails) {
        this.titles = titles;
        this.descriptions = descriptions;
        this.thumbnails = thumbnails;
    }

    public void setListener(TutorialAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tutorial, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.title.setText(titles.get(position));
        holder.description.setText(descriptions.get(position));
        holder.thumbnail.setImageResource(thumbnails.get(position));
        // The handler is set again on every bind, because a recycled holder may now show another
        // tutorial.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it follows the row's current place in the
                // adapter.
                listener.onTutorialClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.image_view_tutorial_thumbnail);
            title = (TextView) view.findViewById(R.id.text_view_tutorial_title);
            description = (TextView) view.findViewById(R.id.text_view_tutorial_description);
        }
    }

    /**
     * Receives the tapped row's adapter position, which is an index into the lists this adapter
     * shows.
     */
    public interface TutorialAdapterListener {
        void onTutorialClick(int position);
    }
}

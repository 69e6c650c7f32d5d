/*
 * Lets the recordings list be swiped sideways and passes each swipe to
 * RecordsAdapter.requestDelete. Dragging is turned off, and removing the row is left to the
 * listener behind the adapter.
 */
package com.lanmetra.drumpadsm.adapters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swiping a recording's row left or right asks to delete that recording.
 */
public class PresetItemTouchCallback extends ItemTouchHelper.Callback {

    private final RecordsAdapter adapter;

    public PresetItemTouchCallback(RecordsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag directions are 0, so rows cannot be dragged; swiping works in both horizontal
        // directions.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means no move is ever accepted, so rows are never reordered.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.requestDelete(viewHolder.getAdapterPosition());
    }
}

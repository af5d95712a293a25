package com.rensatix.android.adapter;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides selection methods to RecyclerView adapters.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Keys are adapter positions and only true values are stored. Keys are not shifted when items
     * are inserted, removed or moved.
     */
    private SparseBooleanArray selectedItems;

    public SelectableAdapter() {
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Indicates if the item at position is selected
     * @param position Position of the item to check
     * @return  true if the item is selected, false otherwise
     */
    public boolean isPositionSelected(int position) {
        // Builds the full list on each call, so the cost grows with the number of selected items.
        return getSelectedPositions().contains(position);
    }

    /**
     * Mark the item at a given position as selected
     * @param position  Position of the item to select
     */
    public void setPositionSelected(int position) {
        selectedItems.put(position, true);
        notifyItemChanged(position);
    }

    /**
     * Returns the list of selected items
     * @return  List of selected item positions
     */
    public List<Integer> getSelectedPositions() {
        // Keys come out in ascending order, as SparseBooleanArray keeps its keys sorted.
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Clear the selection status for all items
     */
    public void clearSelections() {
        // The positions are copied before clearing so the rows that were selected can still be
        // redrawn.
        List<Integer> selection = getSelectedPositions();
        selectedItems.clear();

        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

}

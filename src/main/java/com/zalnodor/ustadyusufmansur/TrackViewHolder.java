package com.zalnodor.ustadyusufmansur;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of the track list: the track's title and a mark for the current, playing or paused
 * track. A tap selects the track; a long press builds the track's context menu through the menu
 * listener.
 */
public class TrackViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
{
    public interface OnTrackSelectedListener
    {
        /**
         * position is RecyclerView.NO_POSITION when the row has left the list.
         */
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    final TextView titleView;
    final TextView stateView;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;

    public TrackViewHolder(View row, OnTrackSelectedListener selectedListener,
                           OnTrackMenuListener menuListener)
    {
        super(row);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        titleView = (TextView) row.findViewById(R.id.track_row_title);
        stateView = (TextView) row.findViewById(R.id.track_row_state);
        row.setOnClickListener(this);
        row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view)
    {
        selectedListener.onTrackSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
}

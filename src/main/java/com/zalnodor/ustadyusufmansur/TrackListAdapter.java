/*
 * Binds a Playlist to a RecyclerView with one TrackViewHolder per item, each built from
 * audio_track_row and wired to the two listeners passed to the constructor. Each bind sets the
 * row's title, or the item's uri when the title is empty. Only the playlist's current index also
 * gets a state word, chosen from the playlist's playback state. setPlaylist swaps the list and
 * redraws every row, and a null playlist shows no rows.
 */
package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Shows a playlist's tracks, one row each; the current track's row is marked as playing, paused or
 * current by the playback state that the player leaves in the playlist.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackViewHolder>
{
    /**
     * Adapter-level names for the holder's listener interfaces, so callers can implement them
     * without naming TrackViewHolder.
     */
    public interface OnTrackSelectedListener extends TrackViewHolder.OnTrackSelectedListener
    {
    }

    public interface OnTrackMenuListener extends TrackViewHolder.OnTrackMenuListener
    {
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Package-visible so it can be read and compared by identity, as the tests do. Replace it only
     * through setPlaylist, so the rows get redrawn.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackMenuListener menuListener, Playlist playlist)
    {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list is redrawn because the old and new playlists may differ in length and
        // order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return (new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row,
                parent, false), selectedListener, menuListener));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // 0 means no state text, and it stays 0 for every row except the current one.
        int state = 0;
        if (playlist.isCurrentIndex(position))
        {
            switch (playlist.state)
            {
                // Preparing reads as playing, so a track that is still loading is already marked
                // as playing.
                case Preparing:
                case Playing:
                    state = R.string.track_state_playing;
                    break;
                case Paused:
                    state = R.string.track_state_paused;
                    break;
                // Any other state still marks the current index, e.g. a reopened screen whose
                // saved list the player no longer plays shows Current.
                default:
                    state = R.string.track_state_current;
                    break;
            }
        }
        // Setting "" clears any state text left on a recycled row that was once current.
        holder.stateView.setText(state != 0 ? context.getString(state) : "");
    }
}

/*
 * Backs the song list view: each row shows a song's title, album and a playing or paused label
 * read from the Song's own state field, and a tap on a row hands that Song to the registered click
 * listener. The adapter keeps the list it is given by reference. So setSongs and updateSong only
 * ask the view to redraw, and each label follows whatever state was last written into its Song.
 */
package adapter;

import android.content.Context;
import android.media.session.PlaybackState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import audio.music.jamule.R;
import core.Song;

/**
 * The song list: a row per song with its title, album and state (playing, paused or none).
 */
public class MusicAdapter extends BaseAdapter {

    /**
     * Set through setOnSongClickListener; until one is set, tapping a row does nothing.
     */
    public interface OnSongClickListener {
        void onSongClick(Song song);
    }

    private final Context context;
    private List<Song> songs;
    private OnSongClickListener onSongClickListener;

    public MusicAdapter(Context context, List<Song> songs) {
        this.context = context;
        this.songs = songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    /**
     * The rows read the songs themselves, so redrawing them shows the song's new state.
     */
    public void updateSong(Song song) {
        notifyDataSetChanged();
    }

    public void setOnSongClickListener(OnSongClickListener listener) {
        onSongClickListener = listener;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Song getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change meaning whenever setSongs replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as it is; every field below is rewritten, including an empty
        // state label, so no text from the row's earlier song stays behind.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.row_song, parent, false);
        }
        // Final so the click handler below captures this position's Song rather than whatever the
        // row shows later.
        final Song song = songs.get(position);
        ((TextView) row.findViewById(R.id.row_title)).setText(song.getTitle());
        ((TextView) row.findViewById(R.id.row_album)).setText(song.getAlbum());
        TextView state = row.findViewById(R.id.row_state);
        if (song.getState() == PlaybackState.STATE_PLAYING) {
            state.setText(R.string.state_playing);
        } else if (song.getState() == PlaybackState.STATE_PAUSED) {
            state.setText(R.string.state_paused);
        } else {
            state.setText("");
        }
        // Each bind sets a fresh handler, replacing the earlier song's one; the listener field is
        // read at click time, so a listener set after binding still applies.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSongClickListener != null) {
                    onSongClickListener.onSongClick(song);
                }
            }
        });
        return row;
    }
}

/*
 * Wraps one MediaPlayer, shared through getInstance, in a small state machine whose PlaybackState
 * code is broadcast to the registered PlayerListeners. play and move reset the player and prepare
 * a song's URL asynchronously. When preparation ends, the song starts only if playing is still
 * set, and completion either steps through the playlist or stops. While a song plays, a loop on
 * the main looper reports the position every second. Entering PLAYING posts a notification when
 * enabled, and entering STOPPED removes it.
 */
package core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The one player of the process. It outlives the activity, so a song keeps playing after
 * release() and is handed back to the next listener through onSongRestored.
 */
public class PlayerController {

    /**
     * A single id, so each new notification replaces the last one and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "player";

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static PlayerController instance;

    /**
     * The current PlaybackState code. NONE only until the first song is played.
     */
    public int state = PlaybackState.STATE_NONE;

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayerListener> listeners = new ArrayList<>();
    /**
     * Held by reference, so the positions sent to listeners come from indexOf on whatever the list
     * holds now; a song it lacks reports -1.
     */
    private List<Song> playlist = new ArrayList<>();
    private Song currentSong;
    private PendingIntent notificationIntent;
    private boolean continuousPlay, notificationEnabled;
    // playing is what the user asked for (true while buffering too), prepared what the
    // MediaPlayer can do: start, pause and seek are only valid once it is prepared.
    private boolean playing, prepared;

    /**
     * Reschedules itself every 1000 ms until removeCallbacks in pause, start or halt ends the
     * loop.
     */
    private final Runnable progressTask = new Runnable() {

        @Override
        public void run() {
            for (PlayerListener listener : listeners) {
                listener.onProgress(mediaPlayer.getCurrentPosition());
            }
            handler.postDelayed(this, 1000);
        }
    };

    private PlayerController(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // A pause during buffering leaves the song prepared but not started.
                if (playing) {
                    start();
                }
                for (PlayerListener listener : listeners) {
                    // The position is looked up again here, so it is -1 if the playlist was
                    // replaced by one without this song.
                    listener.onSongPrepared(playlist.indexOf(currentSong), currentSong);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // With continuousPlay on, the next song is prepared, wrapping from the last entry
                // to the first.
                if (continuousPlay) {
                    next();
                } else {
                    stopped();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopped();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
    }

    public static PlayerController getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds on to an activity.
            instance = new PlayerController(context.getApplicationContext());
        }
        return instance;
    }

    public void setPlaylist(List<Song> playlist) {
        this.playlist = playlist;
    }

    public void setContinuousPlay(boolean continuousPlay) {
        this.continuousPlay = continuousPlay;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public void setNotificationIntent(PendingIntent notificationIntent) {
        this.notificationIntent = notificationIntent;
    }

    public void registerListener(PlayerListener listener) {
        // onStart registers again on every return to the activity.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // A listener that joins mid-song hears about the current song at once; with no song, it
        // hears nothing.
        if (currentSong != null) {
            listener.onSongRestored(playlist.indexOf(currentSong), currentSong);
        }
    }

    /**
     * Lets go of the listeners only; the song keeps playing.
     */
    public void release() {
        listeners.clear();
    }

    /**
     * Resumes the paused current song, goes on with the one playing, and prepares any other.
     */
    public void play(Song song) {
        // A different song, or the same one after a stop, is loaded from scratch. The same song
        // while playing or buffering matches neither branch, so nothing changes.
        if (song != currentSong || state == PlaybackState.STATE_STOPPED) {
            prepare(song);
        } else if (state == PlaybackState.STATE_PAUSED) {
            playing = true;
            if (prepared) {
                start();
            } else {
                // Still preparing: onPrepared will start it, since playing is now true.
                setState(PlaybackState.STATE_BUFFERING);
            }
        }
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(progressTask);
        if (prepared) {
            // Pausing an unprepared MediaPlayer is not allowed, so only the flag changes, and
            // onPrepared later leaves the song unstarted.
            mediaPlayer.pause();
        }
        setState(PlaybackState.STATE_PAUSED);
    }

    /**
     * Stops playback and forgets the current song; listeners get STOPPED, then onReset.
     */
    public void stop() {
        // Cleared before stopped, so listeners that see STOPPED find no current song, and playing
        // that song again prepares it afresh.
        currentSong = null;
        stopped();
        for (PlayerListener listener : listeners) {
            listener.onReset();
        }
    }

    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        }
    }

    public void refresh() {
        if (currentSong == null) return;
        for (PlayerListener listener : listeners) {
            // Reports 0 while buffering, since the position can only be read from a prepared
            // player.
            listener.onProgress(prepared ? mediaPlayer.getCurrentPosition() : 0);
            listener.onStateChanged(state);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public void next() {
        move(1);
    }

    public void previous() {
        move(-1);
    }

    /**
     * Steps through the playlist, wrapping at its ends. Without a current song, next takes the
     * first song and previous the last.
     */
    private void move(int step) {
        if (playlist.isEmpty()) return;
        // A song missing from the list gives -1 here and is treated as having no current song.
        int position = playlist.indexOf(currentSong);
        if (position < 0) {
            // This makes next land on 0 and previous on size - 1 after the step below.
            position = step > 0 ? -1 : 0;
        }
        // Adding the size keeps the sum non-negative before the modulo. With 3 songs, next from
        // index 2 gives (2+1+3)%3 = 0, and previous from 0 gives (0-1+3)%3 = 2.
        position = (position + step + playlist.size()) % playlist.size();
        if (currentSong != null) {
            // Listeners see STOPPED for the old song before onSongChanged names the new one.
            stopped();
        }
        currentSong = playlist.get(position);
        for (PlayerListener listener : listeners) {
            listener.onSongChanged(position, currentSong);
        }
        prepare(currentSong);
    }

    private void prepare(Song song) {
        // The reset inside halt returns the MediaPlayer to idle, the only state in which
        // setDataSource is accepted.
        halt();
        currentSong = song;
        playing = true;
        setState(PlaybackState.STATE_BUFFERING);
        try {
            mediaPlayer.setDataSource(song.getUrl());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A source that fails to open leaves the player idle and reports STOPPED in place of
            // BUFFERING.
            stopped();
        }
    }

    private void start() {
        mediaPlayer.start();
        setState(PlaybackState.STATE_PLAYING);
        // Removing first means a repeated start never runs two loops; the first report comes one
        // second later.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, 1000);
    }

    /**
     * Brings the MediaPlayer back to idle and ends the progress loop.
     */
    private void halt() {
        handler.removeCallbacks(progressTask);
        mediaPlayer.reset();
        playing = false;
        prepared = false;
    }

    private void stopped() {
        halt();
        setState(PlaybackState.STATE_STOPPED);
    }

    private void setState(int state) {
        this.state = state;
        if (state == PlaybackState.STATE_PLAYING) {
            // Every move into PLAYING rebuilds the notification, so a new song's title and album
            // replace the old ones.
            showNotification();
        } else if (state == PlaybackState.STATE_STOPPED) {
            getNotificationManager().cancel(NOTIFICATION_ID);
        }
        for (PlayerListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    private void showNotification() {
        if (!notificationEnabled) return;
        NotificationManager manager = getNotificationManager();
        // Creating a channel that already exists with the same values has no effect, so calling
        // this on each show is allowed.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Player",
                NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(currentSong.getTitle())
                .setContentText(currentSong.getAlbum())
                .setContentIntent(notificationIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

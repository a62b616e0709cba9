package core;

/**
 * Receives the player's callbacks. States are PlaybackState codes, progress is in milliseconds.
 */
public interface PlayerListener {

    void onProgress(int ms);

    void onStateChanged(int state);

    void onSongChanged(int position, Song song);

    void onSongPrepared(int position, Song song);

    void onSongRestored(int position, Song song);

    void onReset();
}

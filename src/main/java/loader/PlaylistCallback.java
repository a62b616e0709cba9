/*
 * Receives the outcome of a playlist load on the main thread.
 */
package loader;

import java.util.List;

import core.RemoteConfig;
import core.Song;

public interface PlaylistCallback {

    void onLoaded(List<Song> songs, RemoteConfig config);

    void onFailed();
}

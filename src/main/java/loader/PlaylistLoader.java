package loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import core.RemoteConfig;
import core.Song;

/**
 * Loads a playlist document (JSON: "songs" and the remote config fields) from its URL or from the
 * cache of its list, off the main thread, and answers on the main thread.
 */
public class PlaylistLoader {

    public static final String SOURCE_CACHE = "cache";
    public static final String SOURCE_NETWORK = "network";

    /**
     * fromNetwork is true once the browser-music interval has passed. Then, or when list index has
     * no cached copy yet, the document is fetched and cached; a failed fetch falls back to the
     * cache, and with no document at all the callback's onFailed runs.
     */
    public static void load(Context context, final String url, int index, final Boolean fromNetwork,
                            final PlaylistCallback callback) {
        final File cache = new File(context.getCacheDir(), "playlist_" + index + ".json");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final List<Song> songs = new ArrayList<>();
                RemoteConfig config = null;
                if (fromNetwork || !cache.exists()) {
                    try {
                        String document = read(new URL(url).openStream());
                        config = parse(document, SOURCE_NETWORK, songs);
                        FileOutputStream out = new FileOutputStream(cache);
                        out.write(document.getBytes("UTF-8"));
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (config == null && cache.exists()) {
                    songs.clear();
                    try {
                        config = parse(read(new FileInputStream(cache)), SOURCE_CACHE, songs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final RemoteConfig loaded = config;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            callback.onFailed();
                        } else {
                            callback.onLoaded(songs, loaded);
                        }
                    }
                });
            }
        }.start();
    }

    private static RemoteConfig parse(String document, String source, List<Song> songs) throws Exception {
        JSONObject json = new JSONObject(document);
        JSONArray items = json.getJSONArray("songs");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            songs.add(new Song(item.optString("title"), item.optString("album"),
                    item.optString("artUrl"), item.optString("url"),
                    item.optString("duration"), item.optString("type")));
        }
        return new RemoteConfig(json, source);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}

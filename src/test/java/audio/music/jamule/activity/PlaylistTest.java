/*
 * Robolectric tests for how the music screen and PlaylistLoader choose between a cached playlist
 * and a fresh read of the playlist document. Each test writes the document into a temporary folder
 * through Fixture's playlist helper, then starts the app or calls the loader and checks song
 * counts. The fetch time stored in preferences decides whether a later start reads the file again.
 * The tests rewrite the file between steps, so a changed count shows which path ran.
 */
package audio.music.jamule.activity;

import static audio.music.jamule.activity.Fixture.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import audio.music.jamule.R;
import core.RemoteConfig;
import core.Song;
import loader.PlaylistCallback;
import loader.PlaylistLoader;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Each test starts from Fixture's reset state, because every check below depends on
        // whether a fetch time and a cached list already exist.
        reset();
    }

    private static int rows() {
        // Each call starts a new activity, so two calls in a row are two app starts, the second
        // one inside the refresh interval.
        return ((ListView) start().get().findViewById(R.id.musicList)).getAdapter().getCount();
    }

    /**
     * Gives 0 while no fetch has been stored, which lets the first assertion tell a real fetch
     * apart.
     */
    private static long fetched() {
        return prefs().getLong(key(R.string.key_browser_music_time), 0);
    }

    @Test
    public void cacheInsideTheIntervalNetworkAfterIt() throws Exception {
        File file = playlist(folder.getRoot(), "");
        assertEquals(3, rows());
        long first = fetched();
        assertTrue(first > 0);
        // The file now holds one song, but the start below still shows 3 rows and keeps the same
        // time, so it read the cache.
        Files.write(file.toPath(), (ONE_SONG + "}").getBytes("UTF-8"));
        assertEquals(3, rows());
        assertEquals(first, fetched());
        // 61 minutes later (the interval is 60).
        prefs().edit().putLong(key(R.string.key_browser_music_time), first - 61 * 60 * 1000).commit();
        // Back-dating the stored time by 61 minutes puts this start outside the interval, so it
        // reads the one-song file.
        assertEquals(1, rows());
        // Uses >= because the new fetch can land in the same millisecond.
        assertTrue(fetched() >= first);
    }

    @Test
    public void remoteConfigStoredByItsRules() throws Exception {
        File file = playlist(folder.getRoot(), ",\"intervalFirebase\":\"123456\",\"intervalBrowserMusic\":\"0\","
                + "\"uriRateApp\":\"market://rate\"");
        start();
        // The Firebase interval from the document is not stored, while the browser interval and
        // the rate link are.
        assertNull(prefs().getString(key(R.string.key_interval_firebase), null));
        assertEquals("0", prefs().getString(key(R.string.key_interval_browser_music), null));
        assertEquals("market://rate", prefs().getString(key(R.string.key_uri_rate_app), null));
        // The stored interval 0 is read back: the next start fetches the changed document at once.
        Files.write(file.toPath(), (ONE_SONG + ",\"intervalBrowserMusic\":\"123456\"}").getBytes("UTF-8"));
        // With the stored interval 0, the one-song file is read, but its interval 123456 does not
        // replace the stored 0, and the rate link stays although the new file leaves it out.
        assertEquals(1, rows());
        assertEquals("0", prefs().getString(key(R.string.key_interval_browser_music), null));
        assertEquals("market://rate", prefs().getString(key(R.string.key_uri_rate_app), null));
    }

    /**
     * Gives {song count, source} on success or {null, "failed"} on failure. onLoaded sets
     * result[0] before result[1], so once waitFor sees result[1] set, the count is already there.
     */
    private static Object[] load(String url, int index, boolean fromNetwork) {
        Object[] result = new Object[2];
        PlaylistLoader.load(app(), url, index, fromNetwork, new PlaylistCallback() {
            @Override
            public void onLoaded(List<Song> songs, RemoteConfig config) {
                result[0] = songs.size();
                result[1] = config.getSource();
            }

            @Override
            public void onFailed() {
                result[1] = "failed";
            }
        });
        waitFor(() -> result[1] != null);
        return result;
    }

    @Test
    public void loaderBranches() throws Exception {
        File file = playlist(folder.getRoot(), "");
        String url = file.toURI().toString();
        // No cached copy yet: fetched even inside the interval.
        assertArrayEquals(new Object[]{3, PlaylistLoader.SOURCE_NETWORK}, load(url, 1, false));
        Files.write(file.toPath(), (ONE_SONG + "}").getBytes("UTF-8"));
        // Not forced and inside the interval, so the cached three songs come back although the
        // file now has one.
        assertArrayEquals(new Object[]{3, PlaylistLoader.SOURCE_CACHE}, load(url, 1, false));
        assertArrayEquals(new Object[]{1, PlaylistLoader.SOURCE_NETWORK}, load(url, 1, true));
        // A failed fetch falls back to the cache.
        String missing = new File(folder.getRoot(), "missing.json").toURI().toString();
        assertArrayEquals(new Object[]{1, PlaylistLoader.SOURCE_CACHE}, load(missing, 1, true));
        // No document at all: a malformed one with no cache of its list.
        Files.write(file.toPath(), "{\"songs\":[".getBytes("UTF-8"));
        // Index 2 was never cached, unlike index 1, so the malformed file leaves nothing to fall
        // back to.
        assertEquals("failed", load(url, 2, true)[1]);
    }
}

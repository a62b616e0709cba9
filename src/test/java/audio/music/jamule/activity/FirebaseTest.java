/*
 * Tests the app's read of three playlist links from a database. The database URL comes from the
 * system property firebase.database.url, which the tests point at a local JSON file. A successful
 * read stores the links and a firebase timestamp in preferences. A missing file stores nothing,
 * and a value that is only one character after trimming is skipped although the read is still
 * timed. tearDown clears the property so that later tests don't read a leftover file.
 */
package audio.music.jamule.activity;

import static audio.music.jamule.activity.Fixture.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import audio.music.jamule.R;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() {
        // The property is process-wide, so leaving it set would redirect the database read in
        // every later test in the same JVM.
        System.clearProperty("firebase.database.url");
    }

    /**
     * Points the database at a document holding the given link fields.
     */
    private void database(String links) throws Exception {
        // nanoTime keeps the name unique, so a second call within one test writes a new file
        // instead of overwriting the first.
        File file = new File(folder.getRoot(), "db" + System.nanoTime() + ".json");
        // Link fields are nested under app.json; for example, links "link2":"v" becomes
        // {"app":{"json":{"link2":"v"}}}.
        Files.write(file.toPath(), ("{\"app\":{\"json\":{" + links + "}}}").getBytes("UTF-8"));
        System.setProperty("firebase.database.url", file.toURI().toString());
    }

    private String link(int key) {
        // Returns null when the key was never stored, so assertions can tell a missing link from a
        // stored one.
        return prefs().getString(key(key), null);
    }

    @Test
    public void linksAreReadOnceTheIntervalHasPassedAndUsedOnTheNextStart() throws Exception {
        File second = new File(folder.getRoot(), "second.json");
        // ONE_SONG leaves the outer object open, so the added "}" closes it into a one-song
        // playlist.
        Files.write(second.toPath(), (ONE_SONG + "}").getBytes("UTF-8"));
        String url = second.toURI().toString();
        database("\"link1\":\"" + url + "\",\"link2\":\"http://localhost/2.json\",\"link3\":\"http://localhost/3.json\"");
        // Link 1 must hold a loadable list for the first start, because start() waits until the
        // list has at least one row.
        playlist(folder.getRoot(), "");
        start();
        // The timestamp key is written once the read has finished, so its appearance signals that
        // the links are stored.
        waitFor(() -> prefs().contains(key(R.string.key_firebase_time)));
        assertEquals(url, link(R.string.key_link_json_1));
        assertEquals("http://localhost/2.json", link(R.string.key_link_json_2));
        assertEquals("http://localhost/3.json", link(R.string.key_link_json_3));

        // Outside the playlist cache's interval, the next start fetches list 1 from the new link.
        prefs().edit().remove(key(R.string.key_browser_music_time)).commit();
        // The second start loads list 1 from the stored link, now second.json, so it shows 1 song
        // instead of 3.
        ListView list = start().get().findViewById(R.id.musicList);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void unreachableDatabaseOrOneCharacterValueStoresNothing() throws Exception {
        File list = playlist(folder.getRoot(), "");
        set(R.string.key_link_json_2, "kept");
        System.setProperty("firebase.database.url", new File(folder.getRoot(), "missing.json").toURI().toString());
        start();
        // The absence of a key can't be polled for, so the test gives the background read a fixed
        // 200 ms and then drains the main looper.
        Thread.sleep(200);
        idle();
        assertFalse(prefs().contains(key(R.string.key_firebase_time)));
        // Link 1 still holds the playlist file's URL and link 2 keeps its earlier value, showing
        // that the failed read changed nothing.
        assertEquals(list.toURI().toString(), link(R.string.key_link_json_1));
        assertEquals("kept", link(R.string.key_link_json_2));

        // A value of one character is skipped, though the read is timed.
        database("\"link2\":\" x \"");
        start();
        waitFor(() -> prefs().contains(key(R.string.key_firebase_time)));
        // The value " x " is padded with spaces, yet the timestamp is stored while link 2 keeps
        // "kept".
        assertTrue(prefs().contains(key(R.string.key_firebase_time)));
        assertEquals("kept", link(R.string.key_link_json_2));
    }
}

package audio.music.jamule.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import audio.music.jamule.R;

/**
 * Starts MusicActivity as the app does, on a playlist document in a local file. The player and
 * IronSource keep their state in statics, which live as long as Robolectric's sandbox: reset()
 * starts each test afresh.
 */
class Fixture {

    static final String SONGS = "\"songs\":["
            + "{\"title\":\"One\",\"album\":\"Album A\",\"artUrl\":\"\",\"url\":\"http://localhost/1.mp3\",\"duration\":\"245\",\"type\":\"1\"},"
            + "{\"title\":\"Two\",\"album\":\"Album B\",\"artUrl\":\"\",\"url\":\"http://localhost/2.mp3\",\"duration\":\"100\",\"type\":\"1\"},"
            + "{\"title\":\"Shop\",\"album\":\"Link\",\"artUrl\":\"\",\"url\":\"http://localhost/shop\",\"duration\":\"0\",\"type\":\"3\"}]";

    /**
     * A playlist document of one song, open for more fields.
     */
    static final String ONE_SONG = "{\"songs\":[{\"title\":\"Solo\",\"album\":\"S\",\"artUrl\":\"\","
            + "\"url\":\"http://localhost/1.mp3\",\"duration\":\"5\",\"type\":\"1\"}]";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    static String key(int id) {
        return app().getString(id);
    }

    static void set(int key, String value) {
        prefs().edit().putString(key(key), value).commit();
    }

    /**
     * Writes a playlist document with the three songs and the given config fields ("" for none)
     * and stores its URL as link 1. The fetch timestamp is dropped, so the next start fetches it.
     */
    static File playlist(File dir, String config) throws Exception {
        File file = new File(dir, "list" + System.nanoTime() + ".json");
        Files.write(file.toPath(), ("{" + SONGS + config + "}").getBytes("UTF-8"));
        set(R.string.key_link_json_1, file.toURI().toString());
        prefs().edit().remove(key(R.string.key_browser_music_time)).commit();
        return file;
    }

    static void reset() throws Exception {
        for (String[] field : new String[][]{{"core.PlayerController", "instance"},
                {"com.ironsource.mediationsdk.IronSource", "appKey"},
                {"com.ironsource.mediationsdk.IronSource", "interstitialListener"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field ready = Class.forName("com.ironsource.mediationsdk.IronSource").getDeclaredField("interstitialReady");
        ready.setAccessible(true);
        ready.set(null, false);
        // The device's part: media info for the songs' URLs (2 s and 300 s long, ready after 100 ms).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/1.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/2.mp3"), new ShadowMediaPlayer.MediaInfo(300000, 100));
    }

    /**
     * From now on only a browser opens links, and only the given web URL.
     */
    static void onlyBrowserOpens(String url) {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    /**
     * Starts the activity and runs the main looper until its list has loaded.
     */
    static ActivityController<MusicActivity> start() {
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.musicList);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return controller;
    }

    /**
     * Runs the main looper, its clock and other threads until the condition holds, and fails when
     * it never does.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Runs the panel's slide animation to its end, as drawing frames would.
     */
    static void settle(SlidingUpPanelLayout panel) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            panel.computeScroll();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Starts MusicActivity under Robolectric with the playlist URL taken from the playlist system
 * property. It then waits until the list has rows and prints the title, each song's title and
 * album, and the now-playing fields. It fills in the link setting before the activity is built,
 * and it makes every track report three minutes because no real media can be decoded here.
 */
package audio.music.jamule.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import core.Song;
import audio.music.jamule.R;

/**
 * Starts the app in Robolectric, its host here, and prints what the screen shows. Not part of
 * the test run: mvn -q test -Dtest=StartApp -Dplaylist=URL (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The link must be in "appconfig" before setup(), since the activity reads it on start.
        app.getSharedPreferences("appconfig", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_link_json_1), System.getProperty("playlist")).commit();
        // The device's part: every song is a three-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.musicList);
        // Polls at most 500 times, about 5 seconds, idling the main looper so posted callbacks
        // run. It stops as soon as rows appear, and it prints an empty list if none ever do.
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Song song = (Song) list.getAdapter().getItem(i);
            System.out.println("  " + song.getTitle() + " - " + song.getAlbum());
        }
        // Prints the song name, album, elapsed time and total time from the now-playing panel.
        System.out.println("Now playing: " + text(activity, R.id.text_songName) + " / "
                + text(activity, R.id.text_songAlb) + " " + text(activity, R.id.slidepanel_time_progress)
                + " " + text(activity, R.id.slidepanel_time_total));
    }

    private static String text(MusicActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

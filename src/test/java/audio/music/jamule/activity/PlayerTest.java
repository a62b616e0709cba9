/*
 * Tests playback driven from MusicActivity through the shared PlayerController: row taps, play and
 * pause, next and previous, and slider seeks. It also covers progress display, the buffering
 * dialog, the notification, and the controller's own rules as seen by a listener. setUp resets the
 * statics, loads the three-song playlist, starts the activity and takes the controller singleton
 * that the activity uses. reset() gives 1.mp3 a media length of 2 s and 2.mp3 a length of 300 s,
 * each prepared after 100 ms, while the playlist's own durations drive the displayed totals.
 * advance moves only the main looper's clock, and waitFor is used where preparation also needs
 * real time.
 */
package audio.music.jamule.activity;

import static audio.music.jamule.activity.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import audio.music.jamule.R;
import audio.music.jamule.widgets.LineProgress;
import audio.music.jamule.widgets.Slider;
import core.PlayerController;
import core.PlayerListener;
import core.Song;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MusicActivity activity;
    private ListView list;
    private PlayerController player;

    @Before
    public void setUp() throws Exception {
        reset();
        playlist(folder.getRoot(), "");
        activity = start().get();
        list = activity.findViewById(R.id.musicList);
        player = PlayerController.getInstance(app());
    }

    /**
     * Builds a fresh row view for the position and clicks it, as a tap on that row would.
     */
    private void tap(int row) {
        list.getAdapter().getView(row, null, list).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock by ms and runs what falls due, without sleeping.
     */
    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the status text of a freshly built row, so it reflects the player's state when called.
     */
    private String rowState(int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void tappedSongPlaysAndShowsInThePanel() {
        tap(0);
        // Tapping starts preparation, which completes after the 100 ms registered in reset(), so
        // the test polls for state 3.
        waitFor(() -> player.state == 3);
        assertTrue(player.isPlaying());
        assertEquals("One", text(R.id.text_songName));
        assertEquals("Album A", text(R.id.text_songAlb));
        assertEquals("One", text(R.id.txt_bottom_SongName));
        assertEquals("Album A", text(R.id.txt_bottom_SongAlb));
        // The total comes from the playlist's "245" seconds: 245 = 4 × 60 + 5, shown as 04:05.
        assertEquals("04:05", text(R.id.slidepanel_time_total));
        assertEquals("04:05", text(R.id.slidepanel_time_total_bottom));
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        settle(panel);
        // Playing a song expands the panel once settle() has run the slide to its end.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    @Test
    public void linkSongOpensInAnotherApp() {
        // Row 2 has type 3, so it opens its URL in another app via ACTION_VIEW and the player
        // stays idle.
        tap(2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/shop", intent.getDataString());
        assertFalse(player.isPlaying());
    }

    @Test
    public void playPauseTogglesAndPlaysTheNextSongWithoutOne() {
        // Play with no current song starts the first song of the list.
        activity.findViewById(R.id.btn_play).performClick();
        waitFor(() -> player.state == 3);
        assertEquals("One", player.getCurrentSong().getTitle());
        assertEquals("One", text(R.id.text_songName));
        activity.findViewById(R.id.btn_play).performClick();
        // A second press pauses at once: state 2, the play icon, and "Paused" in row 0.
        assertEquals(2, player.state);
        assertEquals(android.R.drawable.ic_media_play, shadowOf(((android.widget.ImageView)
                activity.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());
        assertEquals("Paused", rowState(0));
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(3, player.state);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(((android.widget.ImageView)
                activity.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());
        assertEquals("Playing", rowState(0));
    }

    @Test
    public void nextAndPrevious() {
        tap(0);
        waitFor(() -> player.state == 3);
        // Forward moves to the next song and waits for it to prepare; backward then returns to
        // One.
        activity.findViewById(R.id.btn_forward).performClick();
        waitFor(() -> player.state == 3);
        assertEquals("Two", text(R.id.text_songName));
        activity.findViewById(R.id.btn_backward).performClick();
        waitFor(() -> player.state == 3);
        assertEquals("One", text(R.id.text_songName));
    }

    @Test
    public void sliderSeeks() {
        tap(1);
        waitFor(() -> player.state == 3);
        Slider slider = activity.findViewById(R.id.audio_progress_control);
        // The slider's maximum is the playlist duration of 100 s for Two, in milliseconds.
        assertEquals(100000, slider.getMax());
        // The user moves the slider a step (a twentieth of the song) to the right.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        advance(1000);
        // One step is 100000 / 20 = 5000 ms, and with the 1000 ms advanced afterwards the position
        // is about 6000, within 100 ms.
        assertEquals(6000, slider.getProgress(), 100);
    }

    @Test
    public void progressBufferingRowStateAndContinuousPlay() {
        tap(1);
        // The buffering dialog and the play-button progress layout show while the song prepares.
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());
        assertTrue(activity.findViewById(R.id.pgPlayPauseLayout).isShown());
        waitFor(() -> player.state == 3);
        advance(1000);
        assertFalse(buffering.isShowing());
        assertEquals("00:01", text(R.id.slidepanel_time_progress));
        assertEquals("00:01", text(R.id.slidepanel_time_progress_bottom));
        assertEquals(1000, ((Slider) activity.findViewById(R.id.audio_progress_control)).getProgress(), 100);
        // The line progress is a percentage: 1000 ms of the 100 s song gives 1.
        assertEquals(1, ((LineProgress) activity.findViewById(R.id.lineProgress)).getProgress());
        assertEquals("Playing", rowState(1));

        // Song One lasts 2 s, then Two follows.
        tap(0);
        waitFor(() -> player.state == 3);
        // One's media ends at 2000 ms although its listed duration is 245 s, so advancing 2500 ms
        // completes it and Two is prepared next.
        advance(2500);
        waitFor(() -> player.state == 3);
        assertEquals("Two", player.getCurrentSong().getTitle());
        // The row of a song that has been left shows an empty state.
        assertEquals("", rowState(0));

        // A song stored with duration 0 shows its time and no line progress.
        player.play(new Song("Live", "", "", "http://localhost/2.mp3", "0", "1"));
        waitFor(() -> player.state == 3);
        advance(1000);
        assertEquals("00:01", text(R.id.slidepanel_time_progress));
        assertEquals(0, ((LineProgress) activity.findViewById(R.id.lineProgress)).getProgress());
    }

    @Test
    public void notificationReopensThePlayer() {
        tap(0);
        waitFor(() -> player.state == 3);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The playing song's notification is the first one posted, and its title is the song's
        // title.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("One", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("openplayer", intent.getAction());
        assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());
        // An activity started from the notification's saved intent shows the song that is already
        // playing, without tapping again.
        MusicActivity reopened = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        idle();
        assertEquals("One", ((TextView) reopened.findViewById(R.id.text_songName)).getText().toString());
        player.stop();
        // Stopping the player removes its notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void controllerRules() {
        List<String> events = new ArrayList<>();
        Song a = new Song("A", "", "", "http://localhost/1.mp3", "2", "1");
        Song b = new Song("B", "", "", "http://localhost/2.mp3", "300", "1");
        // Replaces the list with two songs, so positions 0 and 1 are a and b.
        player.setPlaylist(Arrays.asList(a, b));
        player.registerListener(new PlayerListener() {
            public void onProgress(int ms) {
            }

            public void onStateChanged(int state) {
                events.add("state " + state);
            }

            public void onSongChanged(int position, Song song) {
                events.add("changed " + position);
            }

            public void onSongPrepared(int position, Song song) {
            }

            public void onSongRestored(int position, Song song) {
                events.add("restored " + song.getTitle());
            }

            public void onReset() {
            }
        });
        // Wrapping at both ends; the song left is reported stopped before the new one.
        player.previous();
        assertEquals(b, player.getCurrentSong());
        player.next();
        assertEquals(a, player.getCurrentSong());
        // Trace: previous gives changed 1 and state 6 for b; next reports state 1 for b, which is
        // being left, then changed 0 and state 6 for a.
        assertEquals(Arrays.asList("changed 1", "state 6", "state 1", "changed 0", "state 6"), events);
        // The paused song resumes instead of starting again.
        waitFor(() -> player.state == 3);
        advance(500);
        player.pause();
        // Playing the paused current song again resumes it synchronously, so state is 3 without
        // running the looper.
        player.play(a);
        assertEquals(3, player.state);
        // A listener registered later gets the current song.
        player.registerListener(activity);
        assertEquals("A", ((TextView) activity.findViewById(R.id.text_songName)).getText().toString());
    }
}

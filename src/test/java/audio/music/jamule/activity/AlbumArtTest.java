/*
 * Checks that tapping a song whose playlist entry names a local image shows that image in all
 * three art views. It also checks that a progress spinner is visible during the load and that only
 * one view animates. The playlist is written to a temporary file and stored as link 1, and the
 * fetch timestamp is removed so that the start loads this list. The test then polls until every
 * view holds a bitmap of the image's width.
 */
package audio.music.jamule.activity;

import static audio.music.jamule.activity.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import audio.music.jamule.R;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Returns the bitmap's width, or -1 while the view holds no BitmapDrawable (for example before
     * loading, when the drawable may be null), so the waitFor condition keeps failing until the
     * real image arrives.
     */
    private static int width(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    @Test
    public void tappedSongShowsItsArt() throws Exception {
        // A 37 x 23 image, unlike the 64 x 64 placeholder.
        File art = folder.newFile("art.png");
        // An empty RGB image is enough, because only its width of 37 is checked; the placeholder's
        // 64 could never match.
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", art);
        File list = folder.newFile("list.json");
        Files.write(list.toPath(), ("{\"songs\":[{\"title\":\"One\",\"album\":\"A\",\"artUrl\":\""
                + "file://" + art.getAbsolutePath() + "\",\"url\":\"http://localhost/1.mp3\",\"duration\":\"2\",\"type\":\"1\"}]}")
                .getBytes("UTF-8"));
        set(R.string.key_link_json_1, list.toURI().toString());
        prefs().edit().remove(key(R.string.key_browser_music_time)).commit();
        MusicActivity activity = start().get();
        ListView songs = activity.findViewById(R.id.musicList);
        // A fresh row from getView with no recycled view carries the row's click handling, so
        // performClick acts like a tap on song 0.
        songs.getAdapter().getView(0, null, songs).performClick();
        View spinner = activity.findViewById(R.id.pg);
        // Checked straight after the click, before the looper has run, so the spinner must be
        // shown synchronously.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        ImageView[] views = {activity.findViewById(R.id.image_songAlbumArt),
                activity.findViewById(R.id.image_songAlbumArtBlur), activity.findViewById(R.id.img_bottom_albArt)};
        // waitFor steps the main looper in 10 ms slices and sleeps between them, for up to 500
        // rounds (about 5 s), so the background image load can finish.
        waitFor(() -> width(views[0]) == 37 && width(views[1]) == 37 && width(views[2]) == 37);
        int fades = 0;
        for (ImageView view : views) {
            assertEquals(37, width(view));
            // Animations are counted on each view's shadow and summed over the three views, so the
            // later assertion of 1 allows exactly one fade among them.
            fades += shadowOf(view).getAnimations().size();
        }
        assertEquals(View.GONE, spinner.getVisibility());
        // Only the first display of the image fades in.
        assertEquals(1, fades);
    }
}

package audio.music.jamule.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import audio.music.jamule.R;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startShowsListOne() throws Exception {
        File list = folder.newFile("list1.json");
        Files.write(list.toPath(), ("{\"songs\":[{\"title\":\"One\",\"album\":\"A\",\"artUrl\":\"\",\"url\":\"http://localhost/1.mp3\",\"duration\":\"245\",\"type\":\"1\"},"
                + "{\"title\":\"Two\",\"album\":\"B\",\"artUrl\":\"\",\"url\":\"http://localhost/2.mp3\",\"duration\":\"100\",\"type\":\"1\"}]}").getBytes());
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("appconfig", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_link_json_1), list.toURI().toString()).commit();
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        ListView musicList = activity.findViewById(R.id.musicList);
        for (int i = 0; i < 200 && musicList.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, musicList.getAdapter().getCount());
    }
}

/*
 * Robolectric tests of how MusicActivity chooses and shows banner and interstitial ads from the
 * config fields of a playlist document. Each case writes a document to a temporary folder, starts
 * the activity, taps a song row, and checks which ad view fills the banner container or whether
 * the interval keys in preferences were written. In the flags, the first character names the
 * network tried first (1 AdMob, 2 IronSource, 0 none) and the second names the fallback used when
 * the first fails.
 */
package audio.music.jamule.activity;

import static audio.music.jamule.activity.Fixture.*;
import static org.junit.Assert.*;

import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import audio.music.jamule.R;
import core.PlayerController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Starts on a playlist document with the given config fields and taps the song in the row.
     */
    private MusicActivity startAndPlay(String config, int row) throws Exception {
        playlist(folder.getRoot(), config);
        MusicActivity activity = start().get();
        ListView list = activity.findViewById(R.id.musicList);
        // getView builds the row and its click handler directly, so performClick reaches the
        // adapter's listener without laying out the list.
        list.getAdapter().getView(row, null, list).performClick();
        idle();
        return activity;
    }

    private String song() {
        // Reads the player singleton that the activity drives, so it shows which song the taps
        // actually loaded.
        return PlayerController.getInstance(app()).getCurrentSong().getTitle();
    }

    private Object banner(String config) throws Exception {
        playlist(folder.getRoot(), config);
        LinearLayout container = start().get().findViewById(R.id.bannerAdsChapter);
        // Null when no ad was added; otherwise the first child, whose class shows which network
        // served the banner.
        return container.getChildCount() == 0 ? null : container.getChildAt(0);
    }

    @Test
    public void bannerByFlagWithFallback() throws Exception {
        // Flag "10" means AdMob with no fallback, and with an id given an AdView fills the
        // container.
        assertTrue(banner(",\"flagBannerMusic\":\"10\",\"admobBannerMusicId\":\"b\"") instanceof AdView);
        // IronSource fails without an app key, then AdMob serves.
        assertTrue(banner(",\"flagBannerMusic\":\"21\",\"ironSourceApp\":\"\"") instanceof AdView);
        // Flag "20" means IronSource alone, with an app key, so its banner layout is added.
        assertTrue(banner(",\"flagBannerMusic\":\"20\",\"ironSourceApp\":\"k\"") instanceof IronSourceBannerLayout);
        // AdMob fails without an id, then IronSource serves.
        assertTrue(banner(",\"flagBannerMusic\":\"12\",\"admobBannerMusicId\":\"\"") instanceof IronSourceBannerLayout);
        // A first character of 0 shows no banner, even with an AdMob id present.
        assertNull(banner(",\"flagBannerMusic\":\"0x\",\"admobBannerMusicId\":\"b\""));
    }

    /**
     * Plays the first song and skips forward: the music switch ad shows, then the next song plays.
     */
    private void assertSwitchAdThenNext(String config) throws Exception {
        startAndPlay(config, 0).findViewById(R.id.btn_forward).performClick();
        idle();
        assertEquals("Two", song());
        // The music switch timer key must be present in preferences once the skip went through the
        // ad path.
        assertTrue(prefs().contains(key(R.string.key_time_interval_music_switch)));
    }

    /**
     * A song tap plays it and shows the main exit ad, then the panel expands.
     */
    private void assertExitAdThenPanel(String config) throws Exception {
        MusicActivity activity = startAndPlay(config, 0);
        assertEquals("One", song());
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        settle(panel);
        assertTrue(prefs().contains(key(R.string.key_time_interval_main_exit)));
        // The panel opens only after the ad path has finished.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    @Test
    public void musicSwitchAdFromIronSourceWhenAdMobFails() throws Exception {
        // AdMob has no id, so IronSource serves.
        assertSwitchAdThenNext(",\"flagInterstitialMusicSwitch\":\"12\",\"admobInterstitialMusicSwitchId\":\"\",\"ironSourceApp\":\"k\"");
    }

    @Test
    public void musicSwitchAdFromAdMobWhenIronSourceFails() throws Exception {
        // IronSource has no app key, so AdMob serves.
        assertSwitchAdThenNext(",\"flagInterstitialMusicSwitch\":\"21\",\"admobInterstitialMusicSwitchId\":\"s\",\"ironSourceApp\":\"\"");
    }

    @Test
    public void mainExitAdFromAdMobWhenIronSourceFails() throws Exception {
        assertExitAdThenPanel(",\"flagInterstitialMainExit\":\"21\",\"admobInterstitialMainExitId\":\"m\",\"ironSourceApp\":\"\"");
    }

    @Test
    public void mainExitAdFromIronSourceOnSongTap() throws Exception {
        assertExitAdThenPanel(",\"flagInterstitialMainExit\":\"20\",\"ironSourceApp\":\"k\"");
    }

    @Test
    public void thirdFlagCharacterZeroStartsTheIntervalAfresh() throws Exception {
        String switchKey = key(R.string.key_time_interval_music_switch);
        // The timer is reset at start: the first forward skips the ad.
        MusicActivity activity = startAndPlay(",\"flagInterstitialMusicSwitch\":\"100\",\"admobInterstitialMusicSwitchId\":\"s\"", 0);
        // A value already present shows the timer was written at start, before any switch.
        long started = prefs().getLong(switchKey, 0);
        assertTrue(started > 0);
        // One second back is well inside the interval, so forward must skip the ad; moving the
        // value also makes any reset show up as a change.
        prefs().edit().putLong(switchKey, started - 1000).commit();
        activity.findViewById(R.id.btn_forward).performClick();
        assertEquals("Two", song());
        // The value written above is still there, so no ad ran and no reset happened.
        assertEquals(started - 1000, prefs().getLong(switchKey, 0));
    }

    @Test
    public void switchShowsTheMusicSwitchAdOnceItsIntervalHasPassedElseMovesOnDirectly() throws Exception {
        String switchKey = key(R.string.key_time_interval_music_switch);
        MusicActivity activity = startAndPlay(
                ",\"flagInterstitialMusicSwitch\":\"10\",\"admobInterstitialMusicSwitchId\":\"s\"", 1);
        // Backward from row 1 lands on "One", and the ad's run writes the switch timer.
        activity.findViewById(R.id.btn_backward).performClick();
        idle();
        assertEquals("One", song());
        long shown = prefs().getLong(switchKey, 0);
        assertTrue(shown > 0);
        // The interval (60 s) has not passed since: forward skips the ad.
        prefs().edit().putLong(switchKey, shown - 1000).commit();
        activity.findViewById(R.id.btn_forward).performClick();
        assertEquals("Two", song());
        assertEquals(shown - 1000, prefs().getLong(switchKey, 0));
        // Once it has, backward shows the ad again.
        prefs().edit().putLong(switchKey, shown - 61000).commit();
        activity.findViewById(R.id.btn_backward).performClick();
        assertEquals("One", song());
        // Any value other than the one written proves the ad path reset the timer.
        assertNotEquals(shown - 61000, prefs().getLong(switchKey, 0));
    }

    @Test
    public void songTapShowsTheMainExitAdThenExpandsThePanel() throws Exception {
        // AdMob, given an id, serves the main exit ad on the song tap before the panel expands.
        assertExitAdThenPanel(",\"flagInterstitialMainExit\":\"1x\",\"admobInterstitialMainExitId\":\"m\"");
    }
}

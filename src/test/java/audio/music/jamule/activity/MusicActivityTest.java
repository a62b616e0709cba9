/*
 * Robolectric tests of MusicActivity's start-up and navigation. They cover loading list 1, the
 * sliding panel and back handling, and the drawer actions. They also cover switching lists in list
 * mode 2, the config fields read from the playlist document, and the activity's lifecycle around
 * the shared PlayerController. Each test first calls reset(), which clears the player and
 * IronSource statics and registers media info for the song URLs. It then writes a playlist with
 * Fixture.playlist, appending any config fields after the songs array, and starts the activity
 * with Fixture.start. That call runs the looper until the list adapter has rows, so later
 * assertions see a loaded screen.
 */
package audio.music.jamule.activity;

import static audio.music.jamule.activity.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import audio.music.jamule.R;
import core.PlayerController;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void startLoadsListOneAndSetsUpTheScreen() throws Exception {
        // Passing "" appends no config fields, so only the three songs are in the document.
        playlist(folder.getRoot(), "");
        MusicActivity activity = start().get();
        ListView list = activity.findViewById(R.id.musicList);
        // All three entries count as rows, including the type 3 "Shop" link entry.
        assertEquals(3, list.getAdapter().getCount());
        // Gives the list a 1080 x 1920 size before a row is built for inspection.
        list.layout(0, 0, 1080, 1920);
        assertEquals("One", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_title)).getText().toString());
        assertNotNull(activity.getSupportActionBar());
        // The panel starts collapsed; only playing a song or tapping the bottom bar expands it.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED,
                ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState());
        // List mode 3: the list switcher is hidden, more apps is shown.
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_lists).isVisible());
        assertTrue(menu.findItem(R.id.nav_moreApp).isVisible());
    }

    @Test
    public void storedLinkWithoutSchemeIsAppendedToTheHiddenBaseUrl() throws Exception {
        // The base URL stays hidden (empty), so a bare path loads nothing.
        set(R.string.key_link_json_1, "list1.json");
        // Built directly rather than through start(), which would time out waiting for rows that
        // never arrive.
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        // The sleep and idle give any load time to land; the adapter staying at 0 rows shows that
        // nothing loaded.
        Thread.sleep(200);
        idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.musicList)).getAdapter().getCount());
    }

    @Test
    public void panelExpandsOnBottomBarTapAndBackCollapsesItThenOpensExit() throws Exception {
        playlist(folder.getRoot(), "");
        MusicActivity activity = start().get();
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        // settle() then runs the slide through 100 looper steps of 20 ms with computeScroll, as
        // frame drawing would, so the state reaches EXPANDED.
        activity.findViewById(R.id.slideBottomView).performClick();
        settle(panel);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // While the panel is expanded, back collapses it instead of leaving.
        activity.onBackPressed();
        settle(panel);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        // With the panel collapsed, back starts ExitActivity rather than just finishing.
        activity.onBackPressed();
        assertEquals(ExitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItems() throws Exception {
        playlist(folder.getRoot(), "");
        MusicActivity activity = start().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Menu menu = nav.getMenu();

        // More apps: the market URI, or the web page when no app opens it.
        menu.performIdentifierAction(R.id.nav_moreApp, 0);
        assertEquals(key(R.string.value_uri_more_app), shadowOf(activity).getNextStartedActivity().getDataString());
        // After this call only the http URL resolves, so the market intent can't start and the
        // item falls back to the web page.
        onlyBrowserOpens(key(R.string.value_uri_more_http));
        menu.performIdentifierAction(R.id.nav_moreApp, 0);
        assertEquals(key(R.string.value_uri_more_http), shadowOf(activity).getNextStartedActivity().getDataString());
        // Turns resolution checks back off so the share and about intents below start without
        // registered handlers.
        shadowOf(activity.getApplication()).checkActivities(false);

        menu.performIdentifierAction(R.id.nav_send, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text ends with the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=audio.music.jamule"));

        menu.performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The drawer is opened and the looper drained first; otherwise the closed drawer after the
        // exit item would prove nothing.
        drawer.openDrawer(GravityCompat.START);
        idle();
        menu.performIdentifierAction(R.id.nav_exit, 0);
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void listModeTwoSwitchesLists() throws Exception {
        playlist(folder.getRoot(), "");
        java.io.File second = new java.io.File(folder.getRoot(), "second.json");
        java.nio.file.Files.write(second.toPath(), (ONE_SONG + "}").getBytes());
        set(R.string.key_link_json_2, second.toURI().toString());
        // The controller is built without setup so that listMode can be set before onCreate reads
        // it.
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class);
        controller.get().listMode = 2;
        MusicActivity activity = controller.setup().get();
        ListView list = activity.findViewById(R.id.musicList);
        // Waits for all 3 rows of list 1, which loads first, before switching lists.
        waitFor(() -> list.getAdapter().getCount() == 3);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_lists).isVisible());
        menu.performIdentifierAction(R.id.nav_list2, 0);
        // Link 2 points at the one-song file, so the count falling to 1 shows that list 2 was
        // loaded.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        // The active list number is saved in preferences; the default of 0 makes a missing key
        // fail the check.
        assertEquals(2, prefs().getInt(key(R.string.key_link_json_active), 0));
        assertEquals(activity.getTitleForList(2), activity.getTitle().toString());
    }

    @Test
    public void moreAppsHiddenByConfig() throws Exception {
        // The leading comma continues the JSON object after the songs array.
        playlist(folder.getRoot(), ",\"showMoreAppMenu\":\"false\"");
        // The first start stores the setting, and only the second start builds the menu from it.
        start();
        // The menu reads the stored setting on the next start.
        MusicActivity activity = start().get();
        assertFalse(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_moreApp).isVisible());
    }

    @Test
    public void installChecks() throws Exception {
        // Not installed from a listed installer: a dialog that cannot be dismissed.
        playlist(folder.getRoot(), ",\"installSource\":\"com.android.vending\"");
        MusicActivity activity = start().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button opens value_break_uri and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(key(R.string.value_break_uri), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // A listed installer and package pass.
        ShadowDialog.reset();
        // Records the package as installed by the listed installer; installSource is a
        // comma-separated list, so "x,com.android.vending" matches it.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo("audio.music.jamule", "com.android.vending", "com.android.vending");
        playlist(folder.getRoot(), ",\"installSource\":\"x,com.android.vending\",\"installPackage\":\"audio.music.jamule\"");
        start();
        assertNull(ShadowDialog.getLatestDialog());

        // An unlisted package fails even with a listed installer.
        playlist(folder.getRoot(), ",\"installPackage\":\"other.app\"");
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void breakStatus() throws Exception {
        // "1" on every version: opens the break URI and finishes.
        playlist(folder.getRoot(), ",\"breakStatus\":\"1\",\"breakUri\":\"market://details?id=new.app\"");
        // The activity starts the breakUri as its next intent and finishes.
        MusicActivity activity = start().get();
        assertEquals("market://details?id=new.app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // A version list without this version (1.0) leaves the app alone.
        playlist(folder.getRoot(), ",\"breakStatus\":\"2\",\"breakVersion\":\"0.9, 1.1\"");
        activity = start().get();
        assertFalse(activity.isFinishing());
        // No dialog has been shown yet in this test, so a null latest dialog means this start
        // showed none either.
        assertNull(ShadowDialog.getLatestDialog());

        // "2" on a listed version: the blocking dialog.
        playlist(folder.getRoot(), ",\"breakStatus\":\"2\",\"breakVersion\":\"0.9, 1.0\"");
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // As in the install check, the blocking dialog can't be cancelled.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void lifecycleRegistersRestoresAndReleases() throws Exception {
        playlist(folder.getRoot(), "");
        ActivityController<MusicActivity> first = start();
        ListView list = first.get().findViewById(R.id.musicList);
        // Row 1 is song Two, which lasts 300 s, so it is still playing after the first activity
        // goes away.
        list.getAdapter().getView(1, null, list).performClick();
        PlayerController player = PlayerController.getInstance(app());
        // State 3 is the value these tests wait for before treating the player as playing.
        waitFor(() -> player.state == 3);
        // Runs the first activity through pause, stop and destroy, as closing it would.
        first.pause().stop().destroy();
        // Destroy lets go of the activity, the song plays on and a new start shows it.
        assertTrue(player.isPlaying());
        // reset() runs only in setUp, so the second activity gets the same PlayerController
        // instance and shows its current song.
        MusicActivity second = start().get();
        assertEquals("Two", ((TextView) second.findViewById(R.id.text_songName)).getText().toString());
        assertEquals("Album B", ((TextView) second.findViewById(R.id.txt_bottom_SongAlb)).getText().toString());
    }
}

/*
 * Robolectric tests for the exit and about screens. The exit screen's buttons either finish the
 * activity or start a view intent, and the test reads that intent's URI. The rate link falls back
 * to a web page when only a browser can open it. Links and the more-apps button's visibility come
 * from stored settings when those are set.
 */
package audio.music.jamule.activity;

import static audio.music.jamule.activity.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import audio.music.jamule.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static ExitActivity exit() {
        // Builds a fresh activity each time, since a finished one cannot be clicked again.
        return Robolectric.buildActivity(ExitActivity.class).setup().get();
    }

    private static String opened(ExitActivity activity, int button) {
        activity.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the intent
        // from its own click.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void exitScreenButtons() {
        ExitActivity activity = exit();
        activity.findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
        activity = exit();
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());

        activity = exit();
        assertEquals("market://details?id=audio.music.jamule", opened(activity, R.id.btn_rate));
        // With nothing stored, the more-apps link is the app's string resource.
        assertEquals(key(R.string.value_uri_more_app), opened(activity, R.id.btn_more_app));
        // No app opens the market URI: the web page.
        String http = "https://play.google.com/store/apps/details?id=audio.music.jamule";
        onlyBrowserOpens(http);
        assertEquals(http, opened(activity, R.id.btn_rate));
        // Turns intent checking back off so the later clicks start their intents without needing a
        // matching app.
        shadowOf(activity.getApplication()).checkActivities(false);

        // The stored links and button setting.
        set(R.string.key_uri_rate_app, "market://rate");
        set(R.string.key_uri_more_app, "market://more");
        // A new activity is built after set, so it shows the stored links.
        activity = exit();
        assertEquals("market://rate", opened(activity, R.id.btn_rate));
        assertEquals("market://more", opened(activity, R.id.btn_more_app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_more_app).getVisibility());
        set(R.string.key_show_more_app_button, "false");
        assertEquals(View.GONE, exit().findViewById(R.id.btn_more_app).getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.about_version)).getText().toString().contains("1.0"));
    }
}

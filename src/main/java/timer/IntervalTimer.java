package timer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tells whether an interval in seconds has passed since the last reset, which is kept in shared
 * preferences under the given key. A timer never reset counts as elapsed.
 */
public class IntervalTimer {

    private final SharedPreferences prefs;
    private final String key;
    private int interval;

    public IntervalTimer(Context context, int interval, String prefsName, String key) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.interval = interval;
        this.key = key;
    }

    public void reset() {
        prefs.edit().putLong(key, System.currentTimeMillis()).commit();
    }

    public boolean isElapsed() {
        if (!prefs.contains(key)) {
            return true;
        }
        return System.currentTimeMillis() - prefs.getLong(key, 0) >= interval * 1000L;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}

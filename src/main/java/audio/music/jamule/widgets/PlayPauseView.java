package audio.music.jamule.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The play button: it shows play while nothing plays and pause while a song plays.
 */
public class PlayPauseView extends ImageView {

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPlay() {
        setImageResource(android.R.drawable.ic_media_play);
    }

    public void showPause() {
        setImageResource(android.R.drawable.ic_media_pause);
    }
}

package audio.music.jamule.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import audio.music.jamule.R;

/**
 * The exit screen that Back opens on the player: leave the app, go back to the player, rate the
 * app or see more apps, with the links stored from the remote config.
 */
public class ExitActivity extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        findViewById(R.id.btn_exit).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_rate).setOnClickListener(this);
        View moreApp = findViewById(R.id.btn_more_app);
        moreApp.setOnClickListener(this);
        if (!prefs.getString(getString(R.string.key_show_more_app_button),
                getString(R.string.value_show_more_app_button)).equalsIgnoreCase("true")) {
            moreApp.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exit:
                // Closes the player too, as it lives in the same task.
                finishAffinity();
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_rate:
                openLink(prefs.getString(getString(R.string.key_uri_rate_app),
                                "market://details?id=" + getPackageName()),
                        prefs.getString(getString(R.string.key_uri_rate_http),
                                "https://play.google.com/store/apps/details?id=" + getPackageName()));
                break;
            case R.id.btn_more_app:
                openLink(prefs.getString(getString(R.string.key_uri_more_app),
                                getString(R.string.value_uri_more_app)),
                        prefs.getString(getString(R.string.key_uri_more_http),
                                getString(R.string.value_uri_more_http)));
                break;
        }
    }

    /**
     * Opens the app link, or the web link when no app can open the first.
     */
    private void openLink(String appUri, String httpUri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(httpUri)));
        }
    }
}

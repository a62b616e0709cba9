/*
 * Main screen of a streaming music player, which also runs the app's remote settings and ads.
 * onCreate builds the playlist URL from saved links and passes it to PlaylistLoader. The loader's
 * onLoaded callback stores the remote settings, runs the install-source and break checks, sets the
 * songs on the shared PlayerController and starts the ad setup. Player callbacks (song changed,
 * progress, state) update the list row, the mini bar and the expanded now-playing panel. Every
 * setting passes through the "appconfig" SharedPreferences before it is read back into fields. Ads
 * come in three slots (bottom banner, song-switch interstitial, main-exit interstitial), each
 * driven by a digit string that names a primary and a fallback network and is rate-limited by an
 * IntervalTimer.
 */
package audio.music.jamule.activity;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import audio.music.jamule.R;
import audio.music.jamule.widgets.LineProgress;
import audio.music.jamule.widgets.PlayPauseView;
import audio.music.jamule.widgets.Slider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import adapter.MusicAdapter;
import core.PlayerController;
import core.PlayerListener;
import core.RemoteConfig;
import core.Song;
import core.StringCipher;
import loader.PlaylistCallback;
import loader.PlaylistLoader;
import timer.IntervalTimer;

public class MusicActivity extends AppCompatActivity implements PlayerListener, View.OnClickListener,
        Slider.OnValueChangedListener {

    /**
     * Created on the main thread in initFirebase, so a Runnable posted from
     * fetchFirebaseDatabase's worker thread runs back on the UI thread.
     */
    public static Handler handler; //HANDLER

    //FIREBASE DATABASE AND PATH

    public static String firebaseRoot; //NODE IN FIREBASE TO GET LINKS
    /**
     * Root reference of the Firebase Realtime Database. It is set on a worker thread and read only
     * inside the Runnable that fetchFirebaseDatabase posts afterwards.
     */
    public static com.google.firebase.database.DatabaseReference firebaseDatabase;
    //LISTS AND (LIST MODE)
    Integer listMode = 3;
    /**
     * Playlist URL passed to the loader at startup: link 1 in mode 3, or the saved active link in
     * mode 2.
     */
    private String currentListUrl;
    /**
     * The two interval fields are numeric strings read by loadIntervalConfig and parsed with
     * Integer.valueOf when the timers are built or updated. list1Url to list3Url are set only in
     * list mode 2.
     */
    private String musicSwitchInterval,
            mainExitInterval,
            list1Url,
            list2Url,
            list3Url,
            firebaseLink1,
            firebaseLink2,
            firebaseLink3;

    StringCipher stringUtil = new StringCipher();

    //GOOGLE ADMOB BANNER

    private AdView adView;
    private RelativeLayout bottomView;
    private boolean bottomViewHidden;

    //MAIN VIEWS (PROGRESSBAR, PLAY/PAUSE BUTTON)

    LinearLayout bannerAdContainer;
    /**
     * The panel expands into the full now-playing view; when collapsed it leaves bottomView as a
     * mini player bar.
     */
    private SlidingUpPanelLayout slidingPanel;
    private PlayPauseView playPauseButton;
    private ListView musicList;
    private MusicAdapter musicAdapter;
    /**
     * Replaced by the list that PlaylistLoader returns in onLoaded, and handed to the player in
     * initPlayer.
     */
    private List<Song> songList = new ArrayList<>();
    /**
     * Slider values are in milliseconds, since setCurrentSong sets its max to the duration in
     * seconds times 1000.
     */
    private Slider progressSlider;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    private TextView totalTime,
            progressTime,
            bottomTotalTime,
            bottomProgressTime;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;

    private LineProgress lineProgress;
    private ImageView backwardButton, forwardButton, bottomAlbumArt, albumArtImage, albumArtBlur;
    private RelativeLayout playPauseLayout;
    private TextView songNameText,
            songAlbumText,
            bottomSongNameText,
            bottomSongAlbumText;
    /**
     * Shared by all three album art views, so a given art URL fades in only the first time any of
     * them shows it.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new AnimateFirstDisplayListener();

    //MEDIAPLAYER CONTROL

    private Song currentSong;

    //AD FLAGS / STATES / ACTIONS

    private PlayerController playerController;
    /**
     * Null until an AdMob load succeeds, and set back to null after each show attempt so that a
     * fresh ad is loaded for the next show.
     */
    private InterstitialAd mainExitInterstitial;
    private InterstitialAd musicSwitchInterstitial;
    /**
     * Created in setupMainExitAds or setupMusicSwitchAds before any load starts, because
     * onAdLoaded attaches whichever callback exists at that moment.
     */
    private FullScreenContentCallback musicSwitchAdCallback, mainExitAdCallback;
    /**
     * The three flag strings are read digit by digit: digit one is the primary network (1 AdMob, 2
     * IronSource, 0 none), digit two is the fallback used when the other network fails, and a
     * third digit of 0 resets that slot's timer at setup. For example, "21" loads from IronSource
     * and falls back to AdMob. Index 1 is read, so each flag needs at least two characters.
     */
    private String mainExitAdId,
            musicSwitchAdId,
            bannerAdUnitId,
            bannerFlag,
            mainExitFlag,
            musicSwitchFlag,
            ironSourceAppKey, ironMainExitName, ironMusicSwitchName;
    /**
     * Per-slot readiness: 0 means nothing is loaded, 1 means an AdMob interstitial is loaded, 2
     * means IronSource reported ready. The show dispatchers choose the network from this value.
     */
    private int mainExitAdState = 0,
            musicSwitchAdState = 0;
    /**
     * These decide what happens after an interstitial closes or cannot show. For
     * musicSwitchAdAction, 1 means next song and 0 means previous. For exitAdAction, 1 opens the
     * exit screen and 0 expands the now-playing panel.
     */
    private int musicSwitchAdAction = 1,
            exitAdAction = 1,
            pendingAdMode;
    IronSourceBannerLayout ironSourceBanner;
    private Context context;
    /**
     * Each timer gates its own slot. A song tap in the list needs both timers to have elapsed
     * before it may show an exit-type ad.
     */
    IntervalTimer musicSwitchTimer, mainExitTimer;
    Intent aboutIntent;
    /**
     * Shown while the player reports buffering, and hidden by a stop event or by progress passing
     * 10 ms.
     */
    ProgressDialog bufferingDialog;
    //ENCRYPTED BASE URL OF THE PLAYLIST LINKS AND THE KEY THAT DECRYPTS IT
    private String cipherKey = "jM1fjqXfIAcaQIOGkMhF1ZY28oKVsWzyenQR2wS3/mwQWRT9Z5CfYjMPA9irEkDZ";
    /**
     * Besides the base URL, this key also decrypts the default AdMob unit IDs in loadAdConfig.
     */
    private String multimediaKey = "DECRYPTION_KEY_PLACEHOLDER";


    /**
     * Static and stateless, so the message and spinner style are applied again on every call. Any
     * exception from showing or cancelling, such as one thrown for a finished window, is caught
     * and printed so that player callbacks keep running.
     */
    private static void toggleBuffering(final ProgressDialog bufferingDialog, boolean show) {
        try {
            bufferingDialog.setMessage("Buffering...");

            bufferingDialog.setIndeterminate(false);
            bufferingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (show) {
                bufferingDialog.show();
            } else {
                bufferingDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Song durations are strings in whole seconds. For example, "245" is formatted as "04:05" for
     * both the mini bar and the full panel. A non-numeric duration leaves the old text in place.
     */
    private void updateTotalTime() {
        String totalTimeInHomeSong = "";
        try {
            totalTimeInHomeSong = DateUtils.formatElapsedTime(Long.parseLong(currentSong.getDuration()));
            bottomTotalTime.setText(totalTimeInHomeSong);
            totalTime.setText(totalTimeInHomeSong);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * pro is the playback position in milliseconds. The percentage divides the whole seconds by
     * the duration in seconds: 90500 ms in a 180 s song gives 90 * 100 / 180 = 50. With no current
     * song, the labels show "00.00" and the line progress shows 0.
     */
    private void updateProgressTime(int pro) {
        try {
            String elapsed = "00.00";
            int mProgress = 0;
            currentSong = playerController.getCurrentSong();

            if (currentSong != null && pro != Long.parseLong(currentSong.getDuration())) {
                elapsed = DateUtils.formatElapsedTime(pro / 1000);
                long dur = Long.parseLong(currentSong.getDuration());
                // A zero duration is tested first to avoid division by zero. The integer division
                // truncates, so 179 s of 180 shows 99.
                mProgress = dur == 0 ? 0 : (int) (pro / 1000 * 100 / dur);
            }
            bottomProgressTime.setText(elapsed);
            progressTime.setText(elapsed);
            lineProgress.setLineProgress(mProgress);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * After dismissal the slot is reloaded and the deferred action runs. If showing fails, the
     * action still runs but no reload starts here; the next showMainExitAd call loads one instead.
     */
    private void createMainExitAdCallback() {
        mainExitAdCallback = new FullScreenContentCallback() {

            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared so that showMainExitAd never shows an interstitial that was already
                // used, while mainExitAdState stays at 1 and keeps AdMob as the chosen network.
                mainExitInterstitial = null;
                loadMainExitInterstitial();
                /*
                 * Called when fullscreen content is dismissed.
                 */
                if (exitAdAction == 1) {
                    openExitScreen();
                } else if (exitAdAction == 0) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mainExitInterstitial = null;
                /*
                 * Called when fullscreen content failed to show.
                 */
                if (exitAdAction == 1) {
                    openExitScreen();
                } else if (exitAdAction == 0) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                /* Called when fullscreen content is shown. */
                mainExitTimer.reset();
            }
        };
    }

    /**
     * The interstitial stands between the button press and the track change. Whatever the ad does,
     * the callback still performs next() or previous() as recorded in musicSwitchAdAction, so a
     * skip is never lost.
     */
    private void createMusicSwitchAdCallback() {
        musicSwitchAdCallback = new FullScreenContentCallback() {

            @Override
            public void onAdDismissedFullScreenContent() {
                musicSwitchInterstitial = null;
                loadMusicSwitchInterstitial();
                /* Called when fullscreen content is dismissed. */
                if (musicSwitchAdAction == 1) {
                    playerController.next();
                } else if (musicSwitchAdAction == 0) {
                    playerController.previous();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                /* Called when fullscreen content failed to show. */
                musicSwitchInterstitial = null;
                loadMusicSwitchInterstitial();
                if (musicSwitchAdAction == 1) {
                    playerController.next();
                } else if (musicSwitchAdAction == 0) {
                    playerController.previous();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                /* Called when fullscreen content is shown. */
                musicSwitchTimer.reset();
            }
        };
    }

    /**
     * ON SONG SELECTED
     * On song selected from music list.
     * Songs of type "3" open their link in another app,
     * any other song is played and shown as the current one.
     */
    private void onSongSelected(Song song) {
        // The type test is case-insensitive, but "3" has no letters, so only an exact "3" matches.
        if (song.getType().equalsIgnoreCase("3")) {
            Uri uri = Uri.parse(song.getUrl());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } else {
            if (playerController != null) {
                playerController.play(song);
                setCurrentSong(song);
            }

        }
    }

    /**
     * Binds all views and listeners. The music list starts empty until onLoaded supplies songs,
     * and the slider max stays 0 until a song is set.
     */
    private void initViews() {

        // Initialize the playPause button
        playPauseButton = findViewById(R.id.btn_play);

        albumArtBlur = findViewById(R.id.image_songAlbumArtBlur);
        albumArtImage = findViewById(R.id.image_songAlbumArt);
        bottomAlbumArt = findViewById(R.id.img_bottom_albArt);

        // Initialize the other buttons
        backwardButton = findViewById(R.id.btn_backward);
        forwardButton = findViewById(R.id.btn_forward);

        progressSlider = findViewById(R.id.audio_progress_control);
        playPauseLayout = findViewById(R.id.pgPlayPauseLayout);

        // Initialize NowPlaying progress bar
        lineProgress = findViewById(R.id.lineProgress);
        progressTime = findViewById(R.id.slidepanel_time_progress);
        totalTime = findViewById(R.id.slidepanel_time_total);
        bottomProgressTime = findViewById(R.id.slidepanel_time_progress_bottom);
        bottomTotalTime = findViewById(R.id.slidepanel_time_total_bottom);

        // Set click listeners
        backwardButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        // Giving the overlay a click listener makes it clickable, so taps on it are absorbed while
        // buffering and do not reach the views beneath.
        playPauseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Reset the play/pause button to the play state
        playPauseButton.showPlay();

        tintBlack(backwardButton);
        tintBlack(forwardButton);

        // Initialize the NowPlaying views
        songNameText = findViewById(R.id.text_songName);
        songAlbumText = findViewById(R.id.text_songAlb);

        bottomSongNameText = findViewById(R.id.txt_bottom_SongName);
        bottomSongAlbumText = findViewById(R.id.txt_bottom_SongAlb);

        // Initialize NowPlaying slider
        slidingPanel = findViewById(R.id.sliding_layout);
        bottomView = findViewById(R.id.slideBottomView);
        bottomView.setVisibility(View.VISIBLE);
        bottomView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

            }
        });

        // A max of 0 keeps the slider inert until setCurrentSong gives it the song's length in
        // milliseconds.
        progressSlider.setMax(0);
        progressSlider.setOnValueChangedListener(this);

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float slideOffset) {
                // An offset of 0 means fully collapsed, so the mini bar returns. Offsets strictly
                // between 0 and 1 change nothing, and 1 (fully open) hides the bar.
                if (slideOffset == 0.0f) {
                    bottomViewHidden = false;

                    bottomView.setVisibility(View.VISIBLE);
                } else if (slideOffset > 0.0f && slideOffset < 1.0f) {
                    return;
                } else {
                    bottomViewHidden = true;
                    bottomView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The branch is chosen by the state being left, not the new one. Leaving EXPANDED,
                // ANCHORED or HIDDEN pauses a visible AdMob banner, and leaving COLLAPSED resumes
                // it.
                switch (previousState) {
                    case EXPANDED:
                    case ANCHORED:
                    case HIDDEN:
                        bottomViewHidden = true;
                        if (adView != null && adView.isShown()) {
                            adView.pause();
                        }
                        break;
                    case COLLAPSED:
                        bottomViewHidden = false;

                        if (adView != null && adView.isShown()) {
                            adView.resume();
                        }
                        break;
                    default:
                        bottomViewHidden = false;
                        break;
                }
            }
        });

        /*
         * Initialize the music list
         */
        // Initialize the listview and adapter
        musicList = findViewById(R.id.musicList);
        // Starts with an empty list; fetchRemoteConfig later fills it through setSongs.
        musicAdapter = new MusicAdapter(context, new ArrayList<Song>());
        musicAdapter.setOnSongClickListener(new MusicAdapter.OnSongClickListener() {

            @Override
            public void onSongClick(Song song) {
                onSongSelected(song);

                // The song is already playing when this runs, so any ad only delays the panel.
                // With action 0 every ad callback ends by expanding the panel instead of opening
                // the exit screen. If the player is not playing, the panel is left as it is.
                if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                    if (playerController.isPlaying()) {
                        if (!mainExitFlag.equalsIgnoreCase("00")) {
                            if (mainExitAdState > 0) {
                                // Both timers must have elapsed, so a recent song-switch ad also
                                // holds back this one. Otherwise the panel opens with no ad.
                                if (musicSwitchTimer.isElapsed() && mainExitTimer.isElapsed()) {
                                    exitAdAction = 0;
                                    pendingAdMode = 0;
                                    showMainExitAdOfType(mainExitAdState);
                                } else {
                                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                }
                            } else {
                                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                            }
                        } else {
                            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        }
                    }

                }
            }
        });

        musicList.setAdapter(musicAdapter);
        // RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap memory for album art.
        // The same default drawable covers loading, empty URI and failure.
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bg_default_album_art)
                .showImageForEmptyUri(R.drawable.bg_default_album_art)
                .showImageOnFail(R.drawable.bg_default_album_art)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    /**
     * The database reference is obtained off the main thread. The read is then posted through
     * handler, so readFirebaseLinks and its listener are set up on the UI thread.
     */
    private void fetchFirebaseDatabase() {
        new Thread() {
            @Override
            public void run() {
                firebaseDatabase = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        readFirebaseLinks();
                    }
                });
            }
        }.start();

    }

    /**
     * Builds an adaptive AdMob banner that stays hidden until it loads. On failure, the second
     * digit of bannerFlag decides whether IronSource is tried next.
     */
    private void loadAdMobBanner() {
        adView = new AdView(this);
        adView.setAdUnitId(bannerAdUnitId);
        adView.setVisibility(View.GONE);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdaptiveBannerSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        // Attached right after loadAd. Both callbacks touch bannerAdContainer, which onCreate
        // assigns before the ad setup can run.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                adView.setVisibility(View.GONE);
                // The fallback chain cannot loop. With "12", an AdMob failure loads IronSource,
                // and an IronSource failure then reads "2" and clears the container. With "11", an
                // AdMob failure just clears the container.
                switch (bannerFlag.split("")[1]) {
                    case "1": {
                        bannerAdContainer.removeAllViews();
                        break;
                    }
                    case "2": {
                        loadIronSourceBanner();
                        break;
                    }
                    case "0": {
                        bannerAdContainer.removeAllViews();
                        break;
                    }
                }

            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                bannerAdContainer.setVisibility(View.VISIBLE);
                bannerAdContainer.removeAllViews();
                bannerAdContainer.addView(adView);
            }

        });
    }

    /**
     * Creates a standard-size IronSource banner and adds it to the container as the only child
     * once it loads. Its failure handler reads the same second digit as loadAdMobBanner.
     */
    private void loadIronSourceBanner() {

        ironSourceBanner = IronSource.createBanner(this, ISBannerSize.BANNER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ironSourceBanner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                // Called after a banner ad has been successfully loaded
                bannerAdContainer.removeAllViews();
                bannerAdContainer.addView(ironSourceBanner, 0, layoutParams);
                bannerAdContainer.setVisibility(View.VISIBLE);
            }

            // With "21", an IronSource failure falls back to AdMob, and an AdMob failure then
            // reads "1" and clears the container. Digits 2 and 0 simply empty the container.
            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                // Called after a banner has attempted to load an ad but failed.

                switch (bannerFlag.split("")[1]) {
                    case "1": {
                        loadAdMobBanner();
                        break;
                    }
                    case "2": {
                        bannerAdContainer.removeAllViews();
                        break;
                    }
                    case "0": {
                        bannerAdContainer.removeAllViews();
                        break;
                    }
                }

            }

            @Override
            public void onBannerAdClicked() {
                // Called after a banner has been clicked.
            }

            @Override
            public void onBannerAdScreenPresented() {
                // Called when a banner is about to present a full screen content.
            }

            @Override
            public void onBannerAdScreenDismissed() {
                // Called after a full screen content has been dismissed.
            }

            @Override
            public void onBannerAdLeftApplication() {
                // Called when a user would be taken out of the application context.
            }
        });

        // IronSource.init must already have run with the banner unit, which initAdSdks does when
        // any flag contains 2.
        IronSource.loadBanner(ironSourceBanner);

    }


    /**
     * Loads one AdMob exit interstitial and marks the slot as state 1. On failure the slot returns
     * to 0, and a second digit of 2 hands the slot to IronSource.
     */
    private void loadMainExitInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, mainExitAdId, adRequest,
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mainExitInterstitial reference will be null until
                        // an ad is loaded.
                        mainExitInterstitial = interstitialAd;
                        // State 1 makes showMainExitAdOfType route to showMainExitAd.
                        mainExitAdState = 1;
                        interstitialAd.setFullScreenContentCallback(mainExitAdCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        mainExitInterstitial = null;
                        mainExitAdState = 0;
                        switch (mainExitFlag.split("")[1]) {
                            case "1": {
                                break;
                            }
                            case "2": {
                                loadIronMainExitInterstitial();
                                break;
                            }
                            case "0": {

                                break;
                            }
                        }
                    }


                });
    }

    /**
     * Same pattern as the exit slot, for the song-switch interstitial, with musicSwitchFlag's
     * second digit choosing the IronSource fallback.
     */
    private void loadMusicSwitchInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, musicSwitchAdId, adRequest,
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The musicSwitchInterstitial reference will be null until
                        // an ad is loaded.
                        musicSwitchInterstitial = interstitialAd;
                        musicSwitchAdState = 1;
                        interstitialAd.setFullScreenContentCallback(musicSwitchAdCallback);

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        musicSwitchInterstitial = null;
                        musicSwitchAdState = 0;
                        switch (musicSwitchFlag.split("")[1]) {
                            case "1": {
                                break;
                            }
                            case "2": {
                                loadIronMusicSwitchInterstitial();
                                break;
                            }
                            case "0": {

                                break;
                            }
                        }
                    }
                });
    }

    /**
     * The order matters. initAdSdks initialises the SDKs and the banner first, and each slot's
     * callback must exist before its load is started.
     */
    private void setupAdsFromFlags() {
        initAdSdks();
        setupMainExitAds(mainExitFlag);
        setupMainExitAdByFlag(mainExitFlag);
        setupMusicSwitchAds(musicSwitchFlag);
        setupMusicSwitchAdByFlag(musicSwitchFlag);
    }

    /**
     * Only the first digit is read here; the second is read by the banner failure handlers. An
     * unknown digit does nothing and leaves the container as it is.
     */
    private void setupBannerAd(String flag) {
        switch (flag.split("")[0]) {
            case "1": {
                loadAdMobBanner();
                break;
            }
            case "2": {
                loadIronSourceBanner();
                break;
            }
            case "0": {
                bannerAdContainer.removeAllViews();
                break;
            }
        }

    }

    /**
     * The first digit picks the network that loads first: 1 AdMob, 2 IronSource, 0 none. With 0
     * the state stays 0, so the exit ad never shows.
     */
    private void setupMainExitAdByFlag(String flag) {
        switch (flag.split("")[0]) {
            case "1": {
                loadMainExitInterstitial();
                break;
            }
            case "2": {
                loadIronMainExitInterstitial();
                break;
            }
            case "0": {

                break;
            }
        }
    }

    private void setupMusicSwitchAdByFlag(String flag) {
        switch (flag.split("")[0]) {
            case "1": {
                loadMusicSwitchInterstitial();
                break;
            }
            case "2": {
                loadIronMusicSwitchInterstitial();
                break;
            }
            case "0": {

                break;
            }
        }
    }


    /**
     * Skips the load when IronSource already has an interstitial ready. Both IronSource load
     * methods install their listener through the same static setter, and that listener decides
     * which slot's state and follow-up action are used.
     */
    private void loadIronMainExitInterstitial() {
        if (!IronSource.isInterstitialReady()) {
            IronSource.setInterstitialListener(new InterstitialListener() {
                /**
                 * Invoked when Interstitial Ad is ready to be shown after load function was called
                 */
                @Override
                public void onInterstitialAdReady() {
                    // State 2 routes showMainExitAdOfType to showIronMainExitAd.
                    mainExitAdState = 2;
                }

                /**
                 * invoked when there is no Interstitial Ad available after calling load function.
                 *
                 * @param error - reason for the failure
                 */
                @Override
                public void onInterstitialAdLoadFailed(IronSourceError error) {
                    // The slot is reset only when it held the IronSource state, so an AdMob ad
                    // that is already loaded (state 1) is kept.
                    if (mainExitAdState == 2) {
                        mainExitAdState = 0;
                    }
                    // A second digit of 1 brings in AdMob as the fallback. For "21", IronSource
                    // fails, AdMob loads, and an AdMob failure then reads "1" and stops.
                    switch (mainExitFlag.split("")[1]) {
                        case "1": {
                            loadMainExitInterstitial();
                            break;
                        }
                        case "2": {
                            break;
                        }
                        case "0": {

                            break;
                        }
                    }
                }

                /**
                 * Invoked when the Interstitial Ad Unit is opened
                 */
                @Override
                public void onInterstitialAdOpened() {
                    mainExitTimer.reset();
                }

                /**
                 * Invoked when the ad is closed and the user is about to return to the application.
                 */
                @Override
                public void onInterstitialAdClosed() {
                    // Starts the next IronSource load at once so that the following exit or tap
                    // can show an ad, then performs the deferred action.
                    IronSource.loadInterstitial();
                    if (exitAdAction == 1) {
                        openExitScreen();
                    } else if (exitAdAction == 0) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }

                /**
                 * Invoked when Interstitial ad failed to show.
                 * @param error - An object which represents the reason of showInterstitial failure.
                 */
                @Override
                public void onInterstitialAdShowFailed(IronSourceError error) {
                    // A failed show still completes the user's action, so the exit screen opens or
                    // the panel expands with no ad.
                    if (mainExitAdState == 2) {
                        mainExitAdState = 0;
                    }
                    if (exitAdAction == 1) {
                        openExitScreen();
                    } else if (exitAdAction == 0) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }

                /**
                 * Invoked when the end user clicked on the interstitial ad, for supported networks only.
                 */
                @Override
                public void onInterstitialAdClicked() {
                }

                /**
                 * Invoked when the Interstitial Ad Unit has opened, and user left the application.
                 * This callback is not supported by all networks, and we recommend using it only if
                 * it's supported by all networks you included in your build.
                 */
                @Override
                public void onInterstitialAdShowSucceeded() {
                }
            });
            IronSource.loadInterstitial();
        }
    }

    /**
     * Song-switch twin of loadIronMainExitInterstitial. Its listener completes the next or
     * previous track change after the ad.
     */
    private void loadIronMusicSwitchInterstitial() {
        if (!IronSource.isInterstitialReady()) {
            IronSource.setInterstitialListener(new InterstitialListener() {
                /**
                 * Invoked when Interstitial Ad is ready to be shown after load function was called
                 */
                @Override
                public void onInterstitialAdReady() {
                    musicSwitchAdState = 2;
                }

                /**
                 * invoked when there is no Interstitial Ad available after calling load function.
                 *
                 * @param error - reason for the failure
                 */
                @Override
                public void onInterstitialAdLoadFailed(IronSourceError error) {
                    // Resets only the IronSource state, so a loaded AdMob ad (state 1) is left
                    // alone.
                    if (musicSwitchAdState == 2) {
                        musicSwitchAdState = 0;
                    }
                    switch (musicSwitchFlag.split("")[1]) {
                        case "1": {
                            loadMusicSwitchInterstitial();
                            break;
                        }
                        case "2": {
                            break;
                        }
                        case "0": {

                            break;
                        }
                    }
                }

                /**
                 * Invoked when the Interstitial Ad Unit is opened
                 */
                @Override
                public void onInterstitialAdOpened() {
                    musicSwitchTimer.reset();
                }

                /**
                 * Invoked when the ad is closed and the user is about to return to the application.
                 */
                @Override
                public void onInterstitialAdClosed() {
                    // Reloads right away and then applies the skip that the user asked for before
                    // the ad.
                    IronSource.loadInterstitial();
                    if (musicSwitchAdAction == 1) {
                        playerController.next();
                    } else if (musicSwitchAdAction == 0) {
                        playerController.previous();
                    }
                }

                /**
                 * Invoked when Interstitial ad failed to show.
                 * @param error - An object which represents the reason of showInterstitial failure.
                 */
                @Override
                public void onInterstitialAdShowFailed(IronSourceError error) {
                    if (musicSwitchAdState == 2) {
                        musicSwitchAdState = 0;
                    }
                    if (musicSwitchAdAction == 1) {
                        playerController.next();
                    } else if (musicSwitchAdAction == 0) {
                        playerController.previous();
                    }
                }

                /**
                 * Invoked when the end user clicked on the interstitial ad, for supported networks only.
                 */
                @Override
                public void onInterstitialAdClicked() {
                }

                /**
                 * Invoked when the Interstitial Ad Unit has opened, and user left the application.
                 * This callback is not supported by all networks, and we recommend using it only if
                 * it's supported by all networks you included in your build.
                 */
                @Override
                public void onInterstitialAdShowSucceeded() {
                }
            });
            IronSource.loadInterstitial();
        }
    }

    /**
     * The loader gets the URL, the list index and whether the network must be used (true once the
     * browser-music interval has elapsed). The whole app setup runs again in onLoaded each time a
     * list arrives.
     */
    private void fetchRemoteConfig(String listUrl,
                                   final int index,
                                   Boolean fromNetwork) {

        PlaylistLoader.load(context, listUrl, index, fromNetwork, new PlaylistCallback() {

            @Override
            public void onLoaded(List<Song> songs, RemoteConfig config) {
                // The timers and bannerAdContainer used below are assigned later in onCreate, so
                // this callback relies on arriving after onCreate has returned.
                songList = songs;
                musicAdapter.setSongs(songs);
                // Runs first so that the config loaders below read the values just received rather
                // than the old ones.
                saveRemoteConfig(config);
                // Cached results leave the timestamp unchanged, so the next launch still counts as
                // due for a network fetch.
                if (!config.getSource().equalsIgnoreCase(PlaylistLoader.SOURCE_CACHE)) {
                    saveTimestamp(getString(R.string.key_browser_music_time));
                }
                // A failed install or break check shows a dialog or finishes the activity, but the
                // player and ad setup below still run.
                checkInstallSource();
                checkBreakStatus();
                initPlayer();
                restoreCurrentSong();
                loadIronSourceConfig();
                loadAdConfig();
                loadIntervalConfig();
                loadMoreAppConfig();
                // Integer.valueOf throws on a non-numeric interval string, so the remote interval
                // values must be plain numbers.
                mainExitTimer.setInterval(Integer.valueOf(mainExitInterval));
                musicSwitchTimer.setInterval(Integer.valueOf(musicSwitchInterval));
                setupAdsFromFlags();
            }

            // When loading fails, the list, player and ads stay as they were: empty on first
            // launch, and without the ad setup.
            @Override
            public void onFailed() {
            }
        });
    }

    /**
     * Every player callback and every list tap sets the song through here, so the slider, the time
     * labels and the art always change together.
     */
    private void setCurrentSong(Song song) {
        currentSong = song;
        progressSlider.setValue(0);
        progressSlider.setMin(0);
        // Converts the duration from seconds to milliseconds to match onProgress values: a "200" s
        // song gives a max of 200000. A non-numeric duration throws NumberFormatException here.
        progressSlider.setMax(Integer.valueOf(song.getDuration()) * 1000);
        updateProgressTime(0);
        updateTotalTime();
        updateSongUi(song);
    }

    /**
     * The same art URL loads into the blurred background, the large art and the mini bar
     * thumbnail, and the image loader's memory and disk cache serve the repeats.
     */
    private void updateSongUi(Song song) {
        songNameText.setText(song.getTitle());
        songAlbumText.setText(song.getAlbum());
        bottomSongNameText.setText(song.getTitle());
        bottomSongAlbumText.setText(song.getAlbum());
        imageLoader.displayImage(song.getArtUrl(), albumArtBlur, imageOptions, imageLoadListener);
        imageLoader.displayImage(song.getArtUrl(), albumArtImage, imageOptions, imageLoadListener);
        imageLoader.displayImage(song.getArtUrl(), bottomAlbumArt, imageOptions, imageLoadListener);
    }

    /**
     * Refreshes the given song in the music list.
     */
    private void updateSongRow(Song song) {
        musicAdapter.updateSong(song);
    }

    /**
     * A track change also refreshes the song's row, so the list shows the new item as current.
     */
    @Override
    public void onSongChanged(int position, Song song) {
        setCurrentSong(song);
        updateSongRow(song);
    }

    /**
     * Prepared and restored events redraw only the panel, not the list row.
     */
    @Override
    public void onSongPrepared(int position, Song song) {
        setCurrentSong(song);
    }

    @Override
    public void onSongRestored(int position, Song song) {
        setCurrentSong(song);
    }

    /*
     * Shows the song the player is already playing, called after the list is loaded
     */
    private void restoreCurrentSong() {
        // Only runs while playing, so a stopped player leaves the panel showing no song. The song
        // takes the controller's state field before its row is redrawn.
        if (playerController.isPlaying()) {
            currentSong = playerController.getCurrentSong();

            if (currentSong != null) {
                currentSong.setState(playerController.state);
                setCurrentSong(currentSong);
                updateSongRow(currentSong);
            }
        }
    }

    /**
     * v is always the play button, the only view that routes here, so the cast to PlayPauseView
     * holds. When paused, playback resumes with currentSong.
     */
    private void togglePlayback(View v) {
        if (playerController.isPlaying()) {
            playerController.pause();
            ((PlayPauseView) v).showPlay();
        } else {
            playerController.play(currentSong);
            ((PlayPauseView) v).showPause();
        }
    }

    /**
     * The callback exists when AdMob or IronSource is the primary network, so an AdMob ad loaded
     * as IronSource's fallback gets it too. onAdLoaded attaches whatever callback is set at load time.
     */
    private void setupMainExitAds(String flag) {
        switch (flag.split("")[0]) {
            case "2":
            case "1": {
                createMainExitAdCallback();
                break;
            }
        }
    }

    private void setupMusicSwitchAds(String flag) {
        switch (flag.split("")[0]) {
            case "2":
            case "1": {
                createMusicSwitchAdCallback();
                break;
            }
        }
    }

    /**
     * Shows the loaded AdMob ad, whose callback performs the deferred action. With no ad, it
     * starts a load for next time and performs exitAdAction at once.
     */
    private void showMainExitAd() {
        if (mainExitInterstitial != null) {
            mainExitInterstitial.show(this);
        } else {

            if (mainExitInterstitial == null) {
                loadMainExitInterstitial();
            }
            if (exitAdAction == 1) {
                openExitScreen();
            } else if (exitAdAction == 0) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }

    }

    /**
     * With no loaded ad, a load starts for the next skip and the skip happens immediately, so the
     * user is never blocked.
     */
    private void showMusicSwitchAd() {
        if (musicSwitchInterstitial != null) {
            musicSwitchInterstitial.show(this);
        } else {
            if (musicSwitchInterstitial == null) {
                loadMusicSwitchInterstitial();
            }
            if (musicSwitchAdAction == 1) {
                playerController.next();
            } else if (musicSwitchAdAction == 0) {
                playerController.previous();
            }
        }
    }

    /**
     * Called in onCreate and again in onLoaded. The second call passes the newly loaded songList
     * to the same controller instance.
     */
    private void initPlayer() {
        // Initialize the Media Playback Controller
        playerController = PlayerController.getInstance(context);
        playerController.setNotificationEnabled(true);
        playerController.setPlaylist(songList);
        playerController.setContinuousPlay(true);
        // Lets the player's notification reopen this screen.
        playerController.setNotificationIntent(buildNotificationIntent());
    }

    /**
     * Failures in setting the filter are caught and printed so that view setup continues.
     */
    private void tintBlack(ImageView image) {
        try {
            image.setColorFilter(Color.BLACK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any state other than 1 or 2, including 0, shows nothing and also skips the deferred action.
     */
    private void showMainExitAdOfType(int state) {
        switch (state) {
            case 1: {
                showMainExitAd();
                break;
            }
            case 2: {
                showIronMainExitAd();
                break;
            }
        }
    }

    private void showMusicSwitchAdOfType(int state) {
        switch (state) {
            case 1: {
                showMusicSwitchAd();
                break;
            }
            case 2: {
                showIronMusicSwitchAd();
                break;
            }
        }
    }

    /**
     * handler must be assigned before fetchFirebaseDatabase starts its thread, because that thread
     * posts through it.
     */
    private void initFirebase() {
        firebaseRoot = getString(R.string.firebase_root);
        handler = new Handler();
        fetchFirebaseDatabase();
    }

    /**
     * Reads the whole database once and stores each of the three list links that is present and
     * longer than one character after trimming. onCreate reads the links before this completes, so
     * new links take effect on the next launch.
     */
    private void readFirebaseLinks() {
        firebaseDatabase.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // Values of one character or less, once trimmed, are ignored, so the saved link
                // keeps its previous value.
                if (dataSnapshot.child(firebaseRoot).child(getString(R.string.firebase_child_json))
                        .child(getString(R.string.firebase_link_json_1)).getValue() != null &&
                        dataSnapshot.child(firebaseRoot).child(getString(R.string.firebase_child_json))
                                .child(getString(R.string.firebase_link_json_1)).getValue().toString().trim().length() > 1) {
                    firebaseLink1 = dataSnapshot.child(firebaseRoot).child(getString(R.string.firebase_child_json))
                            .child(getString(R.string.firebase_link_json_1)).getValue().toString();
                    saveLink(1, firebaseLink1);
                }

                if (dataSnapshot.child(firebaseRoot).child(getString(R.string.firebase_child_json))
                        .child(getString(R.string.firebase_link_json_2)).getValue() != null &&
                        dataSnapshot.child(firebaseRoot).child(getString(R.string.firebase_child_json))
                                .child(getString(R.string.firebase_link_json_2)).getValue().toString().trim().length() > 1) {
                    firebaseLink2 = dataSnapshot.child(firebaseRoot).child(getString(R.string.firebase_child_json))
                            .child(getString(R.string.firebase_link_json_2)).getValue().toString();
                    saveLink(2, firebaseLink2);
                }

                if (dataSnapshot.child(firebaseRoot).child(getString(R.string.firebase_child_json))
                        .child(getString(R.string.firebase_link_json_3)).getValue() != null &&
                        dataSnapshot.child(firebaseRoot).child(getString(R.string.firebase_child_json))
                                .child(getString(R.string.firebase_link_json_3)).getValue().toString().trim().length() > 1) {
                    firebaseLink3 = dataSnapshot.child(firebaseRoot).child(getString(R.string.firebase_child_json))
                            .child(getString(R.string.firebase_link_json_3)).getValue().toString();
                    saveLink(3, firebaseLink3);
                }
                // Saved after any successful read, even one that changed no link, so the Firebase
                // interval starts again. A cancelled read leaves the timestamp untouched, and the
                // next launch tries again.
                saveTimestamp(getString(R.string.key_firebase_time));
            }
        });
    }

    /**
     * Builds the pending intent that reopens this activity from the player.
     */
    private PendingIntent buildNotificationIntent() {
        Intent notificationIntent = new Intent(context, MusicActivity.class);
        notificationIntent.setAction("openplayer");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with no extras. FLAG_IMMUTABLE is required for PendingIntents on Android
        // 12 and later.
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Startup order: player and views first, then the playlist request. Toolbar, drawer, settings,
     * timers and banner container are set up after that, and the Firebase refresh, if due, comes
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        context = this;
        // The global ImageLoader must be initialised before updateSongUi calls displayImage.
        imageLoader.init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(getApplicationContext()));

        // Creates the controller before initViews, so the view listeners and onStart can reach it.
        initPlayer();
        initViews();
        bufferingDialog = new ProgressDialog(context);
        // Set up Main Playlists List
        String list1, list2, list3;
        // The decrypted value is only a prefix for saved links that hold no scheme.
        String baseUrl = StringCipher.decrypt(cipherKey, multimediaKey);
        int listIndex = getActiveLink();
        // listMode is fixed at 3 here, so only link 1 is built. The saved active index is still
        // passed to the loader.
        if (listMode == 3) {
            // A saved link containing "://" is used as a full URL. Any other value, for example
            // "songs.json", is appended to the decrypted base URL.
            if (getLinkJson(1).contains("://")) {
                list1 = getLinkJson(1);
            } else {
                list1 = baseUrl + getLinkJson(1);
            }
            currentListUrl = list1;
        } else if (listMode == 2) {
            if (getLinkJson(1).contains("://")) {
                list1 = getLinkJson(1);
            } else {
                list1 = baseUrl + getLinkJson(1);
            }

            if (getLinkJson(2).contains("://")) {
                list2 = getLinkJson(2);
            } else {
                list2 = baseUrl + getLinkJson(2);
            }

            if (getLinkJson(3).contains("://")) {
                list3 = getLinkJson(3);
            } else {
                list3 = baseUrl + getLinkJson(3);
            }
            list1Url = list1;
            list2Url = list2;
            list3Url = list3;
            // An active index outside 1 to 3 leaves currentListUrl unset, so null is passed to the
            // loader.
            switch (listIndex) {
                case 1: {
                    currentListUrl = list1Url;
                    break;
                }
                case 2: {
                    currentListUrl = list2Url;
                    break;
                }
                case 3: {
                    currentListUrl = list3Url;
                    break;
                }
            }
        }
        // True when the last network fetch is older than the browser-music interval in minutes, or
        // was never recorded.
        Boolean fromNetwork = isIntervalElapsed(getString(R.string.key_browser_music_time),
                getBrowserMusicInterval());

        fetchRemoteConfig(currentListUrl, listIndex, fromNetwork);

        // Initialize the Toolbar
        toolbar = findViewById(R.id.toolbarMain);
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);

        // Initialize the Drawer Layout and its drawer toggle
        drawerLayout = findViewById(R.id.drawer_layout);
        androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);

        drawerToggle.syncState();


        navigationView = findViewById(R.id.nav_view);

        if (navigationView != null) {
            setupNavigationMenu(navigationView);
        }
        Menu menuNav = navigationView.getMenu();
        if (getShowMoreAppMenu().equalsIgnoreCase("false")) {
            MenuItem nav_moreApp = menuNav.findItem(R.id.nav_moreApp);
            nav_moreApp.setVisible(false);
        }
        // Single-list mode hides the menu group for switching lists.
        if (listMode == 3) {
            MenuItem navListsGroup = menuNav.findItem(R.id.nav_lists);
            navListsGroup.setVisible(false);
        }
        // Reads the stored settings now because the timers below need the interval fields.
        // onLoaded reads them again after saving new values.
        loadIronSourceConfig();
        loadAdConfig();
        loadIntervalConfig();
        loadMoreAppConfig();
        // Both timers persist their state under "appconfig" using the given keys, and onLoaded
        // later updates their intervals from the fetched settings.
        mainExitTimer = new IntervalTimer(getApplicationContext(),
                Integer.valueOf(mainExitInterval), "appconfig",
                getString(R.string.key_time_interval_main_exit));

        musicSwitchTimer = new IntervalTimer(getApplicationContext(),
                Integer.valueOf(musicSwitchInterval), "appconfig",
                getString(R.string.key_time_interval_music_switch));

        // The banner callbacks add views to this container, so it is assigned before any ad setup
        // can run from onLoaded.
        bannerAdContainer = findViewById(R.id.bannerAdsChapter);

        //load Firebase to get urls
        if (isIntervalElapsed(getString(R.string.key_firebase_time), getFirebaseInterval())) {
            // Refreshes the stored list links only when the Firebase interval has passed, for
            // example once every 60 minutes with a setting of 60.
            initFirebase();
        }

    }

    /**
     * Each menu item opens a store page, a share sheet or the about screen, or switches lists.
     * Every path except exit closes the start drawer and reports the item as handled.
     */
    private void setupNavigationMenu(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Tries the app-store URI first and falls back to the web URI when no app can
                    // handle it.
                    case R.id.nav_moreApp:
                        String uriStr = MusicActivity.this.getString(R.string.value_uri_more_app);
                        String uriStr2 = MusicActivity.this.getString(R.string.value_uri_more_http);
                        Uri uri = Uri.parse(uriStr);
                        Intent moreAppGoToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            MusicActivity.this.startActivity(moreAppGoToMarket);
                        } catch (ActivityNotFoundException anfe) {
                            MusicActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(uriStr2)));
                        }
                        break;
                    case R.id.nav_send:
                        // Shares a store link built from this app's package name as plain text.
                        String shareBody = "https://play.google.com/store/apps/details?id="
                                + getPackageName();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                        break;
                    case R.id.nav_about:
                        aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                        startActivity(aboutIntent);
                        break;
                    // Closes every drawer and returns early, skipping the start-drawer close at
                    // the end.
                    case R.id.nav_exit:
                        drawerLayout.closeDrawers();
                        return true;
                    // The list URLs are filled only in list mode 2. Mode 3 hides this menu group.
                    case R.id.nav_list1:
                        switchList(1, list1Url);
                        break;
                    case R.id.nav_list2:
                        switchList(2, list2Url);
                        break;
                    case R.id.nav_list3:
                        switchList(3, list3Url);
                        break;
                    default:
                        break;
                }
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }

        });

    }

    /**
     * An empty placement name makes the show methods call showInterstitial without a placement.
     */
    public void loadIronSourceConfig() {
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        ironSourceAppKey = prefs.getString(getString(R.string.key_iron_source_app),
                getString(R.string.ironsource_app_key));
        ironMainExitName = prefs.getString(getString(R.string.key_iron_interstitial_main_exit_name),
                "");
        ironMusicSwitchName = prefs.getString(getString(R.string.key_iron_interstitial_music_switch_name),
                "");
    }

    /**
     * Remote IDs stored in "appconfig" win. Otherwise the defaults are resource strings decrypted
     * with multimediaKey.
     */
    public void loadAdConfig() {
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        bannerAdUnitId = prefs.getString(getString(R.string.key_admob_banner_music_id),
                StringCipher.decrypt(getString(R.string.admob_banner_music),
                        multimediaKey));
        mainExitAdId = prefs.getString(getString(R.string.key_admob_interstitial_main_exit_id),
                StringCipher.decrypt(getString(R.string.admob_interstitial_main_exit),
                        multimediaKey));
        musicSwitchAdId = prefs.getString(getString(R.string.key_admob_interstitial_music_switch_id),
                StringCipher.decrypt(getString(R.string.admob_interstitial_music_switch),
                        multimediaKey));
        bannerFlag = prefs.getString(getString(R.string.key_flag_banner_music),
                getString(R.string.value_flag_banner_music));
        mainExitFlag = prefs.getString(getString(R.string.key_flag_interstitial_main_exit),
                getString(R.string.value_flag_interstitial_main_exit));
        prefs.getString(getString(R.string.key_flag_interstitial_on_exit),
                getString(R.string.value_flag_interstitial_on_exit));
        musicSwitchFlag = prefs.getString(getString(R.string.key_flag_interstitial_music_switch),
                getString(R.string.value_flag_interstitial_music_switch));
    }

    /**
     * Interval values stay as strings here and are parsed when the timers are built or updated.
     */
    public void loadIntervalConfig() {
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        mainExitInterval = prefs.getString(getString(R.string.key_flag_interval_main_exit),
                getString(R.string.value_flag_interval_main_exit));
        musicSwitchInterval = prefs.getString(getString(R.string.key_flag_interval_music_switch),
                getString(R.string.value_flag_interval_music_switch));
    }

    /**
     * Saved links, from Firebase, take priority over the built-in resource defaults. Any number
     * other than 1 to 3 returns an empty string.
     */
    public String getLinkJson(Integer listNumber) {
        String res;
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        switch (listNumber) {
            case 1:
                res = prefs.getString(getString(R.string.key_link_json_1),
                        getString(R.string.value_link_json_1));
                break;
            case 2:
                res = prefs.getString(getString(R.string.key_link_json_2),
                        getString(R.string.value_link_json_2));
                break;
            case 3:
                res = prefs.getString(getString(R.string.key_link_json_3),
                        getString(R.string.value_link_json_3));
                break;
            default:
                res = "";
                break;
        }

        return res;
    }

    /**
     * Defaults to list 1 when no list was ever chosen.
     */
    public Integer getActiveLink() {
        Integer res;
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        res = prefs.getInt(getString(R.string.key_link_json_active), 1);
        return res;
    }

    /**
     * The value is in minutes, as isIntervalElapsed multiplies it by 60000. Integer.parseInt
     * throws if the stored text is not a number.
     */
    public int getBrowserMusicInterval() {
        String key = getString(R.string.key_interval_browser_music);
        String defVal = getString(R.string.value_interval_browser_music);
        SharedPreferences prefs = context.getSharedPreferences("appconfig", MODE_PRIVATE);
        return Integer.parseInt(prefs.getString(key, defVal));
    }

    /**
     * Minutes between Firebase link refreshes. The same parsing rules apply.
     */
    public int getFirebaseInterval() {
        String key = getString(R.string.key_interval_firebase);
        String defVal = getString(R.string.value_interval_firebase);
        SharedPreferences prefs = context.getSharedPreferences("appconfig", MODE_PRIVATE);
        return Integer.parseInt(prefs.getString(key, defVal));
    }

    public long getLastTime(String key) {
        SharedPreferences prefs = context.getSharedPreferences("appconfig", MODE_PRIVATE);
        // Returns 0 when the key was never saved, which isIntervalElapsed treats as due.
        return prefs.getLong(key, 0);
    }

    public void loadMoreAppConfig() {
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        String showApp = prefs.getString(getString(R.string.key_show_more_app_menu),
                getString(R.string.value_show_more_app_menu));
        String showAppButton = prefs.getString(getString(R.string.key_show_more_app_button),
                getString(R.string.value_show_more_app_button));
    }

    /**
     * Compared with "false" in onCreate, ignoring case. Any other value keeps the More Apps item
     * visible.
     */
    public String getShowMoreAppMenu() {
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        return prefs.getString(getString(R.string.key_show_more_app_menu),
                getString(R.string.value_show_more_app_menu));
    }

    /**
     * A number other than 1 to 3 writes nothing. commit runs synchronously, so the link is on disk
     * before saveTimestamp records the read.
     */
    public void saveLink(Integer listNumber, String url) {
        SharedPreferences prefs = context.getSharedPreferences("appconfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        switch (listNumber) {
            case 1:
                editor.putString(getString(R.string.key_link_json_1), url);
                break;
            case 2:
                editor.putString(getString(R.string.key_link_json_2), url);
                break;
            case 3:
                editor.putString(getString(R.string.key_link_json_3), url);
                break;
        }
        editor.commit();
    }

    /**
     * switchList stores the chosen list here, and onCreate opens it at the next launch when list
     * mode 2 is active.
     */
    public void saveActiveLink(Integer list) {
        SharedPreferences prefs = context.getSharedPreferences("appconfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(R.string.key_link_json_active), list);
        editor.commit();
    }

    /**
     * Copies every non-null field into "appconfig". A null field keeps the stored value, so a
     * partial config updates only the keys it carries.
     */
    public void saveRemoteConfig(RemoteConfig config) {
        if (config.getIntervalFirebase() != null) {
            // Interval strings must be shorter than 6 characters: "1440" is stored, "100000" is
            // ignored.
            if (config.getIntervalFirebase().length() < 6) {
                saveString(getString(R.string.key_interval_firebase), config.getIntervalFirebase());
            }
        }
        if (config.getIntervalBrowserMusic() != null) {
            if (config.getIntervalBrowserMusic().length() < 6) {
                saveString(getString(R.string.key_interval_browser_music), config.getIntervalBrowserMusic());
            }
        }
        // The install-source and package lists feed checkInstallSource, which runs right after
        // this save.
        if (config.getInstallSource() != null) {
            saveString(getString(R.string.key_install_source), config.getInstallSource());
        }
        if (config.getInstallPackage() != null) {
            saveString(getString(R.string.key_install_package), config.getInstallPackage());
        }
        if (config.getFlagBannerMusic() != null) {
            saveString(getString(R.string.key_flag_banner_music), config.getFlagBannerMusic());
        }
        if (config.getFlagInterstitialMainExit() != null) {
            saveString(getString(R.string.key_flag_interstitial_main_exit), config.getFlagInterstitialMainExit());
        }
        if (config.getFlagInterstitialOnExit() != null) {
            saveString(getString(R.string.key_flag_interstitial_on_exit), config.getFlagInterstitialOnExit());
        }
        if (config.getFlagInterstitialMusicSwitch() != null) {
            saveString(getString(R.string.key_flag_interstitial_music_switch), config.getFlagInterstitialMusicSwitch());
        }
        if (config.getAdmobBannerMusicId() != null) {
            saveString(getString(R.string.key_admob_banner_music_id), config.getAdmobBannerMusicId());
        }
        if (config.getAdmobInterstitialMainExitId() != null) {
            saveString(getString(R.string.key_admob_interstitial_main_exit_id), config.getAdmobInterstitialMainExitId());
        }
        if (config.getAdmobInterstitialMusicSwitchId() != null) {
            saveString(getString(R.string.key_admob_interstitial_music_switch_id), config.getAdmobInterstitialMusicSwitchId());
        }
        if (config.getIronSourceApp() != null) {
            saveString(getString(R.string.key_iron_source_app), config.getIronSourceApp());
        }
        if (config.getIronInterstitialMainExitName() != null) {
            saveString(getString(R.string.key_iron_interstitial_main_exit_name), config.getIronInterstitialMainExitName());
        }
        if (config.getIronInterstitialMusicSwitchName() != null) {
            saveString(getString(R.string.key_iron_interstitial_music_switch_name), config.getIronInterstitialMusicSwitchName());
        }
        if (config.getFlagIntervalMainExit() != null) {
            saveString(getString(R.string.key_flag_interval_main_exit), config.getFlagIntervalMainExit());
        }
        if (config.getFlagIntervalMusicSwitch() != null) {
            saveString(getString(R.string.key_flag_interval_music_switch), config.getFlagIntervalMusicSwitch());
        }
        //Breaking Status
        if (config.getBreakStatus() != null) {
            // The break fields are saved before checkBreakStatus reads them in onLoaded.
            saveString(getString(R.string.key_break_status), config.getBreakStatus());
        }
        if (config.getBreakMessage() != null) {
            saveString(getString(R.string.key_break_message), config.getBreakMessage());
        }
        if (config.getBreakUri() != null) {
            saveString(getString(R.string.key_break_uri), config.getBreakUri());
        }
        if (config.getBreakVersion() != null) {
            saveString(getString(R.string.key_break_version), config.getBreakVersion());
        }
        //More Apps
        if (config.getUriMoreApp() != null) {
            saveString(getString(R.string.key_uri_more_app), config.getUriMoreApp());
        }
        if (config.getUriMoreHttp() != null) {
            saveString(getString(R.string.key_uri_more_http), config.getUriMoreHttp());
        }
        if (config.getUriRateApp() != null) {
            saveString(getString(R.string.key_uri_rate_app), config.getUriRateApp());
        }
        if (config.getUriRateHttp() != null) {
            saveString(getString(R.string.key_uri_rate_http), config.getUriRateHttp());
        }
        if (config.getShowMoreAppButton() != null) {
            saveString(getString(R.string.key_show_more_app_button), config.getShowMoreAppButton());
        }
        if (config.getShowMoreAppMenu() != null) {
            saveString(getString(R.string.key_show_more_app_menu), config.getShowMoreAppMenu());
        }
    }


    /**
     * Stores the current time in milliseconds since the epoch. isIntervalElapsed subtracts it from
     * the time at the next check.
     */
    public void saveTimestamp(String key) {
        Date date = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        SharedPreferences prefs = context.getSharedPreferences("appconfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, c.getTimeInMillis());
        editor.commit();
    }

    public void saveString(String key, String val) {
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * Status 1 or 2 applies to all versions when the break version is "0", or to the listed
     * versions only. Status 1 opens the break URI and finishes straight away. Status 2 shows a
     * dialog that cannot be dismissed and does the same on OK.
     */
    public void checkBreakStatus() {
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        String breakKey = getString(R.string.key_break_status);
        String breakStatus = prefs.getString(breakKey, getString(R.string.value_break_status));
        String breakMessageKey = getString(R.string.key_break_message);
        final String breakMessage = prefs.getString(breakMessageKey, getString(R.string.value_break_message));

        Boolean breakApplies = false;

        if (breakStatus.equalsIgnoreCase("1") || breakStatus.equalsIgnoreCase("2")) {
            String breakVersionKey = getString(R.string.key_break_version);
            String breakVersion = prefs.getString(breakVersionKey, getString(R.string.value_break_version));
            if (breakVersion.equalsIgnoreCase("0")) {
                breakApplies = true;
            } else {
                String appVersion = getAppVersionName();
                // Versions are comma-separated and trimmed before a case-insensitive match. "1.2,
                // 1.3" matches an app version of "1.3".
                String[] breakVersions = breakVersion.split(",");
                for (int i = 0; i < breakVersions.length; i++) {
                    if (appVersion.equalsIgnoreCase(breakVersions[i].trim())) {
                        breakApplies = true;
                        break;
                    }
                }
            }
        }
        if (breakApplies) {
            String uriKey = getString(R.string.key_break_uri);
            final String uriString = prefs.getString(uriKey, getString(R.string.value_break_uri));
            if (breakStatus.equalsIgnoreCase("1")) {
                Uri uri = Uri.parse(uriString);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                finish();
            } else if (breakStatus.equalsIgnoreCase("2")) {
                // Unlike status 1, the user sees the break message before being sent to the URI.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MusicActivity.this, android.R.style.Theme_Material_Dialog_Presentation);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(breakMessage);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(uriString);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                        finish();
                    }
                });

                // Back and outside taps do not close it, so OK is the only way out.
                builder.setCancelable(false);
                androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }


        }

    }

    /**
     * Checks the installer against the allowed-source list and the package name against the
     * allowed-package list. A value of "0" turns that check off, and failing either check shows
     * the blocking dialog.
     */
    public void checkInstallSource() {
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        String breakMessageKey = getString(R.string.key_break_message);
        final String breakMessage = prefs.getString(breakMessageKey, getString(R.string.value_break_message));
        String key = getString(R.string.key_install_source);
        String defVal = getString(R.string.value_install_source);

        String installSource = prefs.getString(key, defVal);

        String installPackageKey = getString(R.string.key_install_package);
        String installPackageDef = getString(R.string.value_install_package);

        String installPackage = prefs.getString(installPackageKey, installPackageDef);

        String[] allowedValues;
        Boolean shouldClose = false;

        if (!installSource.equalsIgnoreCase("0")) {
            // Entries are not trimmed, so "a,b" matches installer "b" but "a, b" does not.
            allowedValues = installSource.split(",");
            Boolean isInstaller = isInstallerInList(new ArrayList<String>
                    (Arrays.asList(allowedValues)));

            if (!isInstaller) {
                shouldClose = true;
            } else {
                shouldClose = false;
            }

        }

        // Runs after the installer check and can only set shouldClose to true, so a package
        // mismatch blocks even when the installer is allowed.
        if (!installPackage.equalsIgnoreCase("0")) {
            allowedValues = installPackage.split(",");
            Boolean isPackage = isPackageInList(new ArrayList<String>
                    (Arrays.asList(allowedValues)));
            if (!isPackage) {
                shouldClose = true;
            }
        }

        // Reuses the break message and URI. OK opens the URI and finishes the activity.
        if (shouldClose) {
            String uriKey = getString(R.string.key_break_uri);
            final String uriString = prefs.getString(uriKey, getString(R.string.value_break_uri));
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MusicActivity.this, android.R.style.Theme_Material_Dialog_Presentation);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(breakMessage);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse(uriString);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                    finish();
                }
            });

            builder.setCancelable(false);
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Returns false only when the last saved time lies between 0 and interval minutes in the past.
     * With interval 30, a save 10 minutes ago gives 600000 < 1800000 and so false. A missing key
     * gives a huge difference, and a saved time in the future gives a negative one; both return
     * true.
     */
    public boolean isIntervalElapsed(String key, int interval) {
        boolean show = true;
        // The product is computed in int before it is widened to long.
        long intervalMillis = interval * 1000 * 60;

        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        long lastTime = getLastTime(key);

        long diff = c.getTimeInMillis() - lastTime;

        if (0 < diff && diff < intervalMillis) {
            show = false;
        }

        return show;
    }

    /**
     * Returns an empty string when the package info cannot be read, and an empty string matches no
     * break version entry.
     */
    public String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Clears both time labels, the line progress and the slider when the player reports a reset.
     */
    @Override
    public void onReset() {
        bottomTotalTime.setText("00.00");
        totalTime.setText("00.00");
        bottomProgressTime.setText("00.00");
        progressTime.setText("00.00");
        lineProgress.setLineProgress(0);
        progressSlider.setValue(0);
    }

    /**
     * Indexes 1 to 3 append the list's label to the app name. Any other index returns the app name
     * alone.
     */
    public String getTitleForList(int index) {
        String title = getString(R.string.app_name);

        switch (index) {
            case 1:
                title = getString(R.string.app_name) + " - " + getString(R.string.txt_link_json_1);
                break;
            case 2:
                title = getString(R.string.app_name) + " - " + getString(R.string.txt_link_json_2);
                break;
            case 3:
                title = getString(R.string.app_name) + " - " + getString(R.string.txt_link_json_3);
                break;
        }

        return title;
    }

    /**
     * Compares this app's own package name with the allowed list, exactly and case-sensitively.
     */
    boolean isPackageInList(List<String> allowedPackages) {
        String appPackageName = getPackageName();
        Boolean isPackage = false;

        if (appPackageName != null) {
            isPackage = allowedPackages.contains(appPackageName);
        }
        return isPackage;
    }

    /**
     * Used both by the back key and after exit ads. It only starts ExitActivity and leaves this
     * activity running.
     */
    public void openExitScreen() {
        Intent i = new Intent(getApplicationContext(), ExitActivity.class);
        startActivity(i);
    }

    /**
     * Below Android 11 (API 30) the older installer API is used, and from 11 on the initiating
     * package. Any exception leaves the installer null, which counts as not allowed.
     */
    boolean isInstallerInList(List<String> allowedInstallers) {
        String installer = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                installer = getPackageManager().getInstallerPackageName(getPackageName());
            } else {
                installer = getPackageManager().getInstallSourceInfo(getPackageName()).getInitiatingPackageName();
            }
        } catch (Exception e) {

        }

        Boolean isInstaller = false;

        if (installer != null) {
            isInstaller = allowedInstallers.contains(installer);
        }
        return isInstaller;
    }

    /**
     * Initialises each SDK that any flag names, whether as primary or fallback. Then it sets up
     * the banner and resets the timers for flags whose third digit is 0.
     */
    public void initAdSdks() {

        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        String bottomAds = prefs.getString(getString(R.string.key_flag_banner_music),
                getString(R.string.value_flag_banner_music));
        String musicSwitch = prefs.getString(getString(R.string.key_flag_interstitial_music_switch),
                getString(R.string.value_flag_interstitial_music_switch));
        String onMainExit = prefs.getString(getString(R.string.key_flag_interstitial_main_exit),
                getString(R.string.value_flag_interstitial_main_exit));
        // contains looks at every digit, so "21" needs both SDKs and both are initialised.
        if (bottomAds.contains("1") || musicSwitch.contains("1") || onMainExit.contains("1")) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {

                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }
        // ironSourceAppKey must already be loaded, which loadIronSourceConfig does in onLoaded
        // before setupAdsFromFlags runs.
        if (bottomAds.contains("2") || musicSwitch.contains("2") || onMainExit.contains("2")) {
            IronSource.init(this, ironSourceAppKey, IronSource.AD_UNIT.BANNER, IronSource.AD_UNIT.INTERSTITIAL);
            IronSource.setMetaData("Facebook_IS_CacheFlag", "IMAGE");
        }
        // Runs after the SDK initialisation above, because either network may be asked to load.
        setupBannerAd(bannerFlag);
        // The third digit is read only when it exists. A 0 there puts the timer in the same state
        // it reaches after an ad is shown.
        String[] splitedOnMainExit = onMainExit.split("");
        if (splitedOnMainExit.length > 2) {
            if (splitedOnMainExit[2].equalsIgnoreCase("0")) {
                mainExitTimer.reset();
            }
        }
        String[] splitedMusicSwitch = musicSwitch.split("");
        if (splitedMusicSwitch.length > 2) {
            if (splitedMusicSwitch[2].equalsIgnoreCase("0")) {
                musicSwitchTimer.reset();
            }
        }
    }

    /**
     * Registers for player callbacks on each start, using the controller created in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            // Register this activity as player listener
            if (playerController != null) {
                playerController.registerListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The slider value is in milliseconds, matching setMax. refresh follows the seek.
     */
    @Override
    public void onValueChanged(int value) {
        playerController.seekTo(value);
        playerController.refresh();
    }

    /**
     * Progress arrives in milliseconds. Once it passes 10 ms, playback has clearly started, so any
     * open buffering dialog is closed.
     */
    @Override
    public void onProgress(int progress) {
        progressSlider.setValue(progress);
        updateProgressTime(progress);
        if (progress > 10 && bufferingDialog.isShowing()) {
            toggleBuffering(bufferingDialog, false);
        }

    }

    @Override
    public void onStateChanged(int state) {
        // Stopped resets the slider and hides buffering, paused shows play, playing shows pause,
        // and buffering shows buffering. Unknown codes return without refreshing the list row.
        switch (state) {
            case PlaybackState.STATE_NONE:
                currentSong.setState(PlaybackState.STATE_NONE);
                break;
            case PlaybackState.STATE_STOPPED:
                toggleBuffering(bufferingDialog, false);
                playPauseLayout.setVisibility(View.INVISIBLE);
                playPauseButton.showPlay();
                progressSlider.setValue(0);
                // The slider and button are reset before the null check, so the UI resets even
                // when no song is current.
                if (currentSong == null) return;
                currentSong.setState(PlaybackState.STATE_NONE);
                break;
            case PlaybackState.STATE_PAUSED:
                playPauseLayout.setVisibility(View.INVISIBLE);
                playPauseButton.showPlay();
                if (currentSong == null) return;
                currentSong.setState(PlaybackState.STATE_PAUSED);
                break;
            case PlaybackState.STATE_PLAYING:
                playPauseLayout.setVisibility(View.INVISIBLE);
                playPauseButton.showPause();
                if (currentSong == null) return;
                currentSong.setState(PlaybackState.STATE_PLAYING);
                break;
            case PlaybackState.STATE_BUFFERING:
                toggleBuffering(bufferingDialog, true);
                playPauseLayout.setVisibility(View.VISIBLE);
                if (currentSong == null) return;
                // A buffering song is marked with no state, so its row is redrawn without the
                // playing or paused mark.
                currentSong.setState(PlaybackState.STATE_NONE);
                break;
            default:
                return;
        }
        // Only reached by the five handled states with a song present.
        updateSongRow(currentSong);
    }

    /**
     * With the panel open, back collapses it. Otherwise it opens the exit screen directly, with no
     * interstitial.
     */
    @Override
    public void onBackPressed() {
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            openExitScreen();
        }
    }

    /**
     * Play toggles the current song or, with none, moves the player to the next one. Forward and
     * backward change track at once, or show an interstitial first when the slot is ready and its
     * timer has elapsed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // If a song is selected, currentSong is not null, play / pause toggle
                if (currentSong != null) {
                    togglePlayback(v);
                    // If there is no song, skip to the next one
                } else {
                    playerController.next();
                }
                break;
            case R.id.btn_forward:
                // "00" means no network at all for this slot, so the track changes with no state
                // or timer check.
                if (musicSwitchFlag.equalsIgnoreCase("00")) {
                    playerController.next();
                } else {
                    // Records the direction before showing. Every ad callback, and the no-ad path,
                    // reads musicSwitchAdAction to finish the skip.
                    if (musicSwitchAdState > 0 && musicSwitchTimer.isElapsed()) {
                        //setup forward
                        musicSwitchAdAction = 1;
                        showMusicSwitchAdOfType(musicSwitchAdState);
                    } else {
                        //Just forward
                        playerController.next();
                    }
                }

                break;
            case R.id.btn_backward:
                if (musicSwitchFlag.equalsIgnoreCase("00")) {
                    playerController.previous();
                } else {
                    if (musicSwitchAdState > 0 && musicSwitchTimer.isElapsed()) {
                        //setup backward
                        musicSwitchAdAction = 0;
                        showMusicSwitchAdOfType(musicSwitchAdState);
                    } else {
                        //Just backward
                        playerController.previous();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides a view's sibling spinner while its image loads and fades the bitmap in over 1000 ms
     * the first time a URI is shown.
     */
    private static class AnimateFirstDisplayListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        /**
         * Static and synchronized because image callbacks may run on several threads and several
         * listener instances. It grows by one entry per distinct URI for the life of the process.
         */
        static final List<String> shownImageUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            setImageLoading(view, false);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            setImageLoading(view, true);
        }


        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URI already in the list is shown without the fade.
                boolean firstDisplay = !shownImageUris.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
                    shownImageUris.add(imageUri);
                }

            }
            setImageLoading(view, true);
        }


    }

    /**
     * Looks for a ProgressBar with id pg in the image's parent. A view that is not an ImageView,
     * or whose parent is not a View, throws and is caught. loaded=true hides the bar.
     */
    private static void setImageLoading(View v, boolean loaded) {
        try {
            ProgressBar p = ((View) ((ImageView) v).getParent()).findViewById(R.id.pg);
            if (p != null)
                p.setVisibility(loaded ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A banner is paused only while it is on screen. IronSource is told of the pause before the
     * activity pauses.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            if (adView.isShown()) {
                adView.pause();
            }
        }
        IronSource.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumed whether or not it is shown, the opposite of onPause.
        if (adView != null) {
            adView.resume();
        }
        IronSource.onResume(this);
    }

    /**
     * Releases the player, destroys both banners and drops the interstitial references so that
     * nothing is shown after the activity ends.
     */
    @Override
    protected void onDestroy() {
        try {
            if (playerController != null) {
                playerController.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (adView != null) {
            adView.destroy();
        }
        mainExitInterstitial = null;
        musicSwitchInterstitial = null;

        if (ironSourceBanner != null) {
            IronSource.destroyBanner(ironSourceBanner);
        }
        super.onDestroy();
    }

    /**
     * IronSource readiness is checked again at show time. If nothing is ready, the deferred exit
     * action runs directly.
     */
    private void showIronMainExitAd() {
        if (IronSource.isInterstitialReady()) {
            // An empty placement name uses the default placement; a configured name shows that
            // placement.
            if (ironMainExitName.isEmpty()) {
                IronSource.showInterstitial();
            } else {
                IronSource.showInterstitial(ironMainExitName);
            }
        } else {
            if (exitAdAction == 1) {
                openExitScreen();
            } else if (exitAdAction == 0) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }

    }

    /**
     * Song-switch twin of showIronMainExitAd. It completes the skip itself when no interstitial is
     * ready.
     */
    private void showIronMusicSwitchAd() {
        if (IronSource.isInterstitialReady()) {
            if (ironMusicSwitchName.isEmpty()) {
                IronSource.showInterstitial();
            } else {
                IronSource.showInterstitial(ironMusicSwitchName);
            }
        } else {
            if (musicSwitchAdAction == 1) {
                playerController.next();
            } else if (musicSwitchAdAction == 0) {
                playerController.previous();
            }
        }

    }

    /**
     * Adaptive banners take their width in dp, so screen pixels are divided by density. A 1080 px
     * screen at density 2.75 gives 392 dp after truncation.
     */
    private AdSize getAdaptiveBannerSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Refetches the chosen list, saves it as the active link for later launches, retitles the
     * screen and stops current playback. The loaded songs then replace the player's playlist in
     * onLoaded.
     */
    public void switchList(int listIndex, String url) {
        fetchRemoteConfig(url, listIndex, isIntervalElapsed(getString(R.string.key_browser_music_time),
                getBrowserMusicInterval()));
        saveActiveLink(listIndex);
        setTitle(getTitleForList(listIndex));
        if (playerController.isPlaying()) {
            playerController.stop();
        }
    }
}

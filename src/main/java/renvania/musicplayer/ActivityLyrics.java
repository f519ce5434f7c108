/*
 * Shows web lyrics for the song that MainService is playing, with a play/pause button, a seek bar
 * and title and artist labels. onStart starts and binds the service, and the connection callback
 * fills service and serviceBound. A Timer fires every 200 ms and posts its work through a Handler,
 * so every view update runs on the main thread. Each tick syncs the play icon, loads a new lyrics
 * search when the song id changes, and moves the seek bar unless the user is dragging it. The
 * theme index in shared preferences picks the window wallpaper, and a changed theme recreates the
 * activity on resume.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityLyrics extends ThemedActivity
{

    /**
     * Set true only after onServiceConnected casts the binder; onStop and onServiceDisconnected
     * clear it, and onStart uses it to avoid binding twice.
     */
    boolean serviceBound;
    MainService service;
    ServiceConnection serviceConnection;
    Intent serviceIntent;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    ImageView playPauseButton;
    TextView songNameView;
    TextView artistNameView;
    SeekBar seekBar;
    WebView lyricsWebView;
    ProgressBar loadProgressBar;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    SharedPreferences preferences;
    /**
     * The play state last drawn on the button; the timer compares it with the service so the icon
     * changes only on a change.
     */
    boolean isPlaying;
    /**
     * Starts at -1, so the first tick where the service reports any other id loads that song's
     * lyrics.
     */
    long currentSongId;
    /**
     * True while the user's finger is on the seek bar, so the timer does not pull the thumb away
     * mid-drag.
     */
    boolean isSeeking;
    String searchQuery;
    String searchUrlPrefix;
    String searchUrlSuffix;
    int themeIndex;
    /**
     * The theme the current instance was built with; applyTheme recreates the activity when the
     * stored index differs from it.
     */
    int appliedTheme;
    /**
     * Indexed by themeIndex 0 to 7; applyWindowTheme falls back to entry 0 for any index that is
     * neither in range nor -1.
     */
    int wallpaperResIds[] = {
        R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4, R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8
    };

    public ActivityLyrics()
    {
        serviceBound = false;
        isPlaying = false;
        currentSongId = -1L;
        isSeeking = false;
        searchQuery = "";
        searchUrlPrefix = "https://www.songlyrics.com/index.php?section=search&searchW=";
        searchUrlSuffix = "&submit=Search";
        themeIndex = 0;
        appliedTheme = 0;
        serviceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                try
                {
                    service = ((renvania.musicplayer.MainService.LocalBinder)ibinder).getService();
                    serviceBound = true;
                }
                catch(Exception exception) { }
            }

            public void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
    }

    /**
     * Returns "" whenever the first part is empty, whatever the second is; ("A", "B") gives "A  •
     * B". A null first argument throws.
     */
    public String formatSubtitle(String s, String s1)
    {
        if(s.isEmpty())
            return "";
        else
            return (new StringBuilder(s)).append("  \u2022  ").append(s1).toString();
    }

    /**
     * Theme 3 sets night mode 1 (MODE_NIGHT_NO) and every other theme sets 2 (MODE_NIGHT_YES). The
     * recreate does not loop, because the new instance's onCreate sets appliedTheme from the same
     * preference.
     */
    public void applyTheme()
    {
        try
        {
            themeIndex = preferences.getInt("theme", 0);
            applyWindowTheme(this);
            if(themeIndex == 3)
                AppCompatDelegate.setDefaultNightMode(1);
            else
                AppCompatDelegate.setDefaultNightMode(2);
            if(appliedTheme != themeIndex)
            {
                appliedTheme = themeIndex;
                recreate();
            }
        }
        catch(Exception exception) { }
    }

    public void applyWindowTheme(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if(themeIndex >= 0 && themeIndex < wallpaperResIds.length)
                window.setBackgroundDrawableResource(wallpaperResIds[themeIndex]);
            else
            if(themeIndex == -1)
            {
                // Index -1 means a user wallpaper image in the app's files directory. If the file
                // is absent, the window background is left as it was.
                File file = new File((new StringBuilder(String.valueOf(getFilesDir().getPath()))).append("/music_player/custom_wallpaper_org.png").toString());
                if(file.exists())
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else
            {
                window.setBackgroundDrawableResource(wallpaperResIds[0]);
            }
        }
        catch(Exception exception) { }
    }

    public void backButtonClicked(View view)
    {
        finish();
    }

    /**
     * Only asks the service to skip; the next timer tick sees the new song id and reloads the
     * labels and lyrics.
     */
    public void nextButtonClicked(View view)
    {
        try
        {
            service.playNextSong();
        }
        catch(Exception exception) { }
    }

    public void onBackPressed()
    {
        try
        {
            // Back first walks the WebView's own page history and leaves the activity only when
            // there is none.
            if(lyricsWebView.canGoBack())
                lyricsWebView.goBack();
            else
                super.onBackPressed();
        }
        catch(Exception exception)
        {
            super.onBackPressed();
        }
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lyrics);
        try
        {
            // Mode 0 is MODE_PRIVATE. Setting appliedTheme here keeps the first onResume from
            // recreating the activity.
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = preferences.getInt("theme", 0);
            appliedTheme = themeIndex;
        }
        catch(Exception exception) { }
        rootLayout = (LinearLayout)findViewById(R.id.root);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        lyricsWebView = (WebView)findViewById(R.id.lyrics_web_view);
        loadProgressBar = (ProgressBar)findViewById(R.id.load_progress_bar);
        lyricsWebView.setWebViewClient(new WebViewClient() {

            // Any page load error shows a toast and closes the activity.
            public void onReceivedError(WebView webview, int i, String s, String s1)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                finish();
            }

            public boolean shouldOverrideUrlLoading(WebView webview, String s)
            {
                // Loads every link inside this WebView instead of handing it to another app.
                webview.loadUrl(s);
                return true;
            }

        });
        lyricsWebView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView webview, int i)
            {
                loadProgressBar.setProgress(i);
                ProgressBar progressbar;
                int visibility;
                // Hides the bar (8 is GONE) once loading reaches 100 and shows it (0 is VISIBLE)
                // otherwise.
                if(i == 100)
                {
                    progressbar = loadProgressBar;
                    visibility = 8;
                } else
                {
                    progressbar = loadProgressBar;
                    visibility = 0;
                }
                progressbar.setVisibility(visibility);
            }

        });
        lyricsWebView.getSettings().setLoadsImagesAutomatically(true);
        lyricsWebView.setScrollBarStyle(0);
        playPauseButton = (ImageView)findViewById(R.id.play_pause);
        artistNameView = (TextView)findViewById(R.id.artist_name);
        songNameView = (TextView)findViewById(R.id.song_name);
        seekBar = (SeekBar)findViewById(R.id.seek_bar);
        try
        {
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
        }
        catch(Exception exception1) { }
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekbar, int i, boolean flag)
            {
            }

            public void onStartTrackingTouch(SeekBar seekbar)
            {
                isSeeking = true;
            }

            public void onStopTrackingTouch(SeekBar seekbar)
            {
                try
                {
                    isSeeking = false;
                    // Maps the thumb back to a position as progress * duration / 1000; progress
                    // 250 with duration 200000 seeks to 50000.
                    long l = seekbar.getProgress() * service.getDuration();
                    service.seek((int)(l / 1000L));
                }
                catch(Exception exception3) { }
            }

        });
        timer = new Timer();
        // Created on the main thread in onCreate, so the runnables the Timer thread posts to it
        // run on the main thread.
        handler = new Handler();
        updateTask = new TimerTask() {

            public void run()
            {
                handler.post(new Runnable() {

                    public void run()
                    {
                        try
                        {
                            // Each of the three updates has its own try, so a failure in one, such
                            // as a null service before binding, does not skip the others.
                            if(isPlaying != service.isPlaying())
                            {
                                isPlaying = service.isPlaying();
                                if(isPlaying)
                                {
                                    ImageView imageview = playPauseButton;
                                    int j = R.drawable.pause_selector;
                                    imageview.setImageResource(j);
                                } else
                                {
                                    ImageView imageview1 = playPauseButton;
                                    int i = R.drawable.play_selector;
                                    imageview1.setImageResource(i);
                                }
                            }
                        }
                        catch(Exception exception) { }
                        try
                        {
                            if(currentSongId != service.getCurrentSongId())
                            {
                                currentSongId = service.getCurrentSongId();
                                artistNameView.setText(formatSubtitle(service.getArtist(), service.getAlbum()));
                                songNameView.setText(service.getTitle());
                                // The query is artist, a space, then title, URL-encoded as UTF-8,
                                // so spaces become "+". clearHistory follows the load so Back does
                                // not return to the previous song's pages.
                                searchQuery = URLEncoder.encode((new StringBuilder(String.valueOf(service.getArtist()))).append(" ").append(service.getTitle()).toString(), "utf-8");
                                lyricsWebView.loadUrl((new StringBuilder(String.valueOf(searchUrlPrefix))).append(searchQuery).append(searchUrlSuffix).toString());
                                lyricsWebView.clearHistory();
                            }
                        }
                        catch(Exception exception1) { }
                        try
                        {
                            if(!isSeeking)
                            {
                                // Multiplies in long before dividing. Position 30000, max 1000 and
                                // duration 120000 give 250. A zero duration throws, the exception
                                // is caught, and the bar keeps its last value.
                                long l = (long)service.getPlaybackPosition() * (long)seekBar.getMax();
                                int i = (int)(l / service.getDuration());
                                seekBar.setProgress(i);
                            }
                        }
                        catch(Exception exception2) { }
                    }

                });
            }

        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 100L, 200L);
    }

    public void onDestroy()
    {
        try
        {
            // Cancelling stops future ticks, but runnables already posted to the handler may still
            // run once.
            timer.cancel();
        }
        catch(Exception exception) { }
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent)
    {
        try
        {
            // Stores the new intent so that later getIntent calls return it.
            setIntent(intent);
        }
        catch(Exception exception) { }
        super.onNewIntent(intent);
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        // Runs on every resume, so a theme changed elsewhere while this activity was paused takes
        // effect on return.
        applyTheme();
        super.onResume();
    }

    public void onStart()
    {
        super.onStart();
        try
        {
            serviceIntent = new Intent(this, MainService.class);
            // The service is started as well as bound, so it keeps running after onStop unbinds.
            // From API 26 a background start must use startForegroundService.
            if(Build.VERSION.SDK_INT >= 26)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
            // Flag 1 is BIND_AUTO_CREATE; the guard avoids a second binding when onStart runs
            // again while still bound.
            if(!serviceBound)
                bindService(serviceIntent, serviceConnection, 1);
        }
        catch(Exception exception) { }
    }

    public void onStop()
    {
        try
        {
            // Unbinds only if bound; service keeps its old reference, but serviceBound no longer
            // guards it.
            if(serviceBound)
            {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch(Exception exception) { }
        super.onStop();
    }

    public void playPauseButtonClicked(View view)
    {
        try
        {
            // Flips the local state and icon at once instead of waiting for the timer, which later
            // corrects them if the service disagrees.
            if(isPlaying)
            {
                isPlaying = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            } else
            {
                isPlaying = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        }
        catch(Exception exception) { }
    }

    /**
     * As with next, the song change reaches the screen through the timer's id check.
     */
    public void prevButtonClicked(View view)
    {
        try
        {
            service.skipPrevious();
        }
        catch(Exception exception) { }
    }

}

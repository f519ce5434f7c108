/*
 * Settings screen backed by a bound MainService and the my_settings SharedPreferences. onStart
 * starts and binds the service, and onServiceConnected copies its headphone, language and
 * notification flags into fields and checkboxes. Each toggle handler flips a field, pushes it to
 * the service and re-checks the box, so those handlers need the connection first. On resume the
 * theme index is read, the window background and night mode are set, and the activity is recreated
 * when the index changed. Media scanning walks storage on a MediaScanTask thread, passes new paths
 * to the system media scanner and reports the count back through a Handler.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.MediaScanTask;
import renvania.musicplayer.task.NotifyTask;

public class ActivitySettings extends ThemedActivity {
    /**
     * Opened in onCreate; the start screen is written through settingsEditor, while the theme is
     * only read here.
     */
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;

    LinearLayout headerLayout;
    LinearLayout rootLayout;

    TextView curFileText;
    AlertDialog scanDialog;
    MediaScanTask scanTask;

    /**
     * Start screen index: 0 playlists, 1 songs, 2 artists, 3 folders, 4 albums, 5 genres, matching
     * onStartScreenClicked; 1 is also the preference default.
     */
    int startScreen = 1;
    /**
     * Theme index: 0 to 7 pick an entry of wallpaperResIds, -1 selects the custom wallpaper file,
     * and 3 alone selects light mode.
     */
    int themeIndex = 0;
    /**
     * Theme this instance was created with; applyTheme recreates the activity when the stored
     * theme differs from it.
     */
    int appliedTheme = 0;
    /**
     * Short-clip threshold in seconds while the dialog is open, a multiple of 15 once the seek bar
     * moves.
     */
    int shortClipsDuration = 0;
    /**
     * Last threshold read from or sent to the service.
     */
    int savedShortClipsDuration = 0;
    boolean pauseOnHeadphones = true;
    boolean useEnglish = false;
    boolean fixNotification = false;

    CheckBox pauseOnHeadphonesCheckbox;
    CheckBox useEnglishCheckbox;
    CheckBox fixNotificationCheckbox;
    /**
     * Eight built-in backgrounds indexed by themeIndex; any other index except -1 falls back to
     * the first.
     */
    int[] wallpaperResIds = {
            R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4,
            R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};

    MainService service;
    Intent serviceIntent;
    /**
     * Guards bindService in onStart and unbindService in onStop so each bind is paired with one
     * unbind.
     */
    boolean serviceBound = false;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // A failed cast is swallowed and leaves service null, so the next block throws and the
            // checkboxes keep their layout state.
            try {
                MainService.LocalBinder localBinderService = (MainService.LocalBinder) binder;
                service = localBinderService.getService();
                serviceBound = true;
            } catch (Exception ex) {
            }

            try {
                savedShortClipsDuration = service.getHideShortClipsSeconds();
                pauseOnHeadphones = service.isPauseOnHeadphones();
                useEnglish = service.isUseEnglish();
                fixNotification = service.isFixNotifyIssue();

                pauseOnHeadphonesCheckbox.setChecked(pauseOnHeadphones);
                useEnglishCheckbox.setChecked(useEnglish);
                fixNotificationCheckbox.setChecked(fixNotification);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Saves preferences, queues, playlists and favorites before System.exit ends the process, then
     * relies on an alarm to relaunch ActivityMain 500 ms later. If service is null the first call
     * throws and nothing is restarted.
     */
    public void restartApp() {
        try {
            service.savePreferences();
            service.saveQueues();
            service.savePlaylists();
            service.saveFavorites();

            // Schedule the main activity to relaunch shortly, then kill the process
            Intent mStartActivity = new Intent(this, ActivityMain.class);
            int mPendingIntentId = 2046;
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
            // The alarm has to be set before this call, since nothing after it runs.
            System.exit(0);

        } catch (Exception ex) {
        }
    }

    /**
     * commit writes synchronously, so the choice is stored as soon as the radio button changes.
     */
    public void setStartScreen(int index) {
        try {
            startScreen = index;
            settingsEditor.putInt("start_screen", startScreen);
            settingsEditor.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Colours the system bars and sets the window background from themeIndex, which is this
     * activity's field even when another activity is passed. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
     * needed for the bar colours to take effect.
     */
    public void applyWindowStyle(Activity activity) {
        try {
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if (themeIndex >= 0 && themeIndex < wallpaperResIds.length) {
                w.setBackgroundDrawableResource(wallpaperResIds[themeIndex]);
            } else if (themeIndex == -1) {
                File customWallpaperFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                // When the custom file is missing the window keeps its current background.
                if (customWallpaperFile.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(customWallpaperFile.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(b));
                }
            } else {
                w.setBackgroundDrawableResource(wallpaperResIds[0]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * curFileText is bound only in onScanMediaFilesClicked, so calling this earlier throws a
     * NullPointerException; as a view update it belongs on the UI thread.
     */
    public void setCurFileText(final String text) {
        curFileText.setText(text);
    }

    public void aboutClicked(final View v) {
        try {
            Intent myIntent = new Intent(getApplicationContext(), ActivityAbout.class);
            try {
                myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(myIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on every resume so a theme stored while this screen was away is picked up. After
     * recreate, onCreate sets appliedTheme from the same preference, so the next resume finds them
     * equal and does not recreate again.
     */
    public void applyTheme() {
        try {
            themeIndex = settingsPrefs.getInt("theme", 0);
            applyWindowStyle(this);

            // Index 3 is the only light theme; every other index forces dark mode.
            if (themeIndex == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a non-cancelable waiting dialog, then 100 ms later on this thread's looper sends the
     * value to the service and closes the dialog, so the dialog can appear before the service call
     * runs.
     */
    public void setShortClipsDuration(final int duration) {
        try {
            savedShortClipsDuration = duration;

            LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_hide_short_clips_waiting, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(mainLayout);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    service.setHideShortClipsSeconds(savedShortClipsDuration);
                    dialog.cancel();
                }
            }, 100);
        } catch (Exception ex) {
        }
    }

    public void backClicked(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onChooseFoldersClicked(View v) {
        try {
            Intent myIntent = new Intent(getApplicationContext(), ActivityChooseFolders.class);
            try {
                myIntent.addFlags(myIntent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(myIntent);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);

        try {
            settingsPrefs = getApplicationContext().getSharedPreferences("my_settings", android.content.Context.MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            startScreen = settingsPrefs.getInt("start_screen", 1);
            themeIndex = settingsPrefs.getInt("theme", 0);
            // Matching appliedTheme to the stored theme keeps the first applyTheme in onResume
            // from recreating the activity.
            appliedTheme = themeIndex;
        } catch (Exception ex) {
        }

        // Checkbox states are filled in later by onServiceConnected.
        pauseOnHeadphonesCheckbox = (CheckBox) findViewById(R.id.pause_on_headphones_checkbox);
        useEnglishCheckbox = (CheckBox) findViewById(R.id.use_english_checkbox);
        fixNotificationCheckbox = (CheckBox) findViewById(R.id.fix_notification_checkbox);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The subject goes both into the mailto URI and EXTRA_SUBJECT. The hint toast is shown before
     * startActivity, so when no app handles ACTION_SENDTO the exception adds the error toast after
     * it.
     */
    public void onFeedbackClicked(View v) {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final String subject = "Feedback " + getString(R.string.app_name) + " " + versionName;
            final String mail = "support@app.example";
            final String uri = "mailto:" + mail + "?subject=" + subject;
            Intent myIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            myIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            Toast.makeText(getApplicationContext(),
                    getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();

            startActivity(myIntent);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
        }
    }

    public void onFixNotificationClicked(final View v) {
        try {
            // The field flips first; the service must be bound for the change to reach it and the
            // checkbox.
            fixNotification = !fixNotification;
            service.setFixNotifyIssue(fixNotification);
            fixNotificationCheckbox.setChecked(fixNotification);
        } catch (Exception ex) {
        }
    }

    public void onHideShortClipsClicked(final View v) {
        try {
            LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_hide_short_clips_dialog, null);
            final TextView hideText = mainLayout.findViewById(R.id.hide_short_clips_txt);
            SeekBar bar = mainLayout.findViewById(R.id.hide_short_clips_seekbar);

            // Seconds map to seek bar steps of 15: 45 seconds gives progress 3, and 0 shows the
            // off text. Values above 90 leave the bar and text at their layout defaults.
            shortClipsDuration = service.getHideShortClipsSeconds();
            if (shortClipsDuration <= 90) {
                bar.setProgress(shortClipsDuration / 15);
                hideText.setText(shortClipsDuration == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), "%d", shortClipsDuration) + " " + getString(R.string.seconds));
            }

            // The listener is attached after the initial setProgress, so it does not fire for that
            // call and the text above is set by hand.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    shortClipsDuration = seekBar.getProgress() * 15;
                    hideText.setText(shortClipsDuration == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), "%d", shortClipsDuration) + " " + getString(R.string.seconds));
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Progress turns back into seconds, e.g. progress 4 gives 60.
                    shortClipsDuration = seekBar.getProgress() * 15;
                    hideText.setText(shortClipsDuration == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), "%d", shortClipsDuration) + " " + getString(R.string.seconds));
                }
            });

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(mainLayout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            // Only OK sends the value; Cancel leaves the service unchanged even
                            // though shortClipsDuration already holds the slid value.
                            setShortClipsDuration(shortClipsDuration);
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        try {
            // Makes getIntent return the newest intent while the activity is reused.
            setIntent(newIntent);
        } catch (Exception ex) {
        }
        super.onNewIntent(newIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onPauseOnHeadphonesClicked(final View v) {
        try {
            pauseOnHeadphones = !pauseOnHeadphones;
            service.setPauseOnHeadphones(pauseOnHeadphones);
            pauseOnHeadphonesCheckbox.setChecked(pauseOnHeadphones);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        // applyTheme may call recreate here when the stored theme changed.
        applyTheme();
        super.onResume();
    }

    public void onScanMediaFilesClicked(View v) {
        try {
            LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_scanning_media_files, null);
            // curFileText is rebound to this new dialog's text view on every click.
            curFileText = (TextView) mainLayout.findViewById(R.id.cur_file_txt);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(mainLayout);
            builder.setCancelable(false);

            builder.setNegativeButton(getResources().getString(R.string.hide), new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            scanDialog = builder.create();
            scanDialog.show();

            // A scan still running keeps going; since scanDialog now points at this new dialog,
            // that scan's completion callback closes this one.
            if (scanTask != null && scanTask.isAlive()) {
                return;
            }

            final Handler handler = new Handler();
            ArrayList<String> paths = new ArrayList<String>();
            // Library paths from the service are passed to the task along with the application
            // context.
            for (int i = 0; i < service.getAllSongs().size(); i++) {
                paths.add(service.getAllSongs().get(i).getPath());
            }

            scanTask = new MediaScanTask(getApplicationContext(), paths) {
                @Override
                public void run() {
                    // run executes on the thread started by scanTask.start(), so the UI work below
                    // goes through handler, which was created on the calling thread.
                    files = new ArrayList<String>();

                    // An empty storage path skips that volume.
                    if (!primaryStoragePath().isEmpty()) {
                        scanDirectory(ActivitySettings.this, new File(primaryStoragePath()), files);
                    }
                    if (!secondaryStoragePath().isEmpty()) {
                        scanDirectory(ActivitySettings.this, new File(secondaryStoragePath()), files);
                    }

                    // Keep only files the library does not already know
                    ArrayList<String> newFiles = new ArrayList<String>();
                    for (int i = 0; i < files.size(); i++) {
                        if (!isIgnored(files.get(i), ignoreMode)) {
                            newFiles.add(files.get(i));
                        }
                    }

                    if (newFiles.size() > 0) {
                        // Null MIME types leave type detection to the scanner; the empty callback
                        // means completion is not awaited, and the library reload below follows
                        // after a fixed 200 ms.
                        MediaScannerConnection.scanFile(context, toArray(newFiles), null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                    }

                    handler.postDelayed(new NotifyTask(false, newFiles.size(), null) {
                        @Override
                        public void run() {
                            service.loadLibrary();
                            scanDialog.cancel();

                            // code carries the new-file count: 0 selects the no-new-files text,
                            // and 3 gives the formatted message with 3.
                            String msg = code == 0 ?
                                    getString(R.string.media_scan_completed_no_new_media_files_found) :
                                    String.format(Locale.getDefault(), getString(R.string.media_scan_completed_this_many_new_media_files_found), code);

                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    }, 200);
                }
            };
            scanTask.start();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From API 26 the service is started with startForegroundService. Starting it as well
            // as binding keeps it running after onStop unbinds.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
    }

    public void onStartScreenClicked(View v) {
        try {
            LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_start_screen, null);
            final RadioGroup radioGroup = (RadioGroup) mainLayout.findViewById(R.id.start_screen_chooser);
            try {
                // Buttons are expected at even child positions, so start screen 2 checks child 4;
                // a child that is not a RadioButton fails the cast and nothing is pre-checked. The
                // listener is set after this, so the initial check stores nothing.
                RadioButton rb = (RadioButton) radioGroup.getChildAt(startScreen * 2);
                rb.setChecked(true);
            } catch (Exception ex) {
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                // Each change is stored at once through setStartScreen; OK only closes the dialog.
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.playlists) {
                            setStartScreen(0);
                        } else if (checkedId == R.id.songs) {
                            setStartScreen(1);
                        } else if (checkedId == R.id.artists) {
                            setStartScreen(2);
                        } else if (checkedId == R.id.folders) {
                            setStartScreen(3);
                        } else if (checkedId == R.id.albums) {
                            setStartScreen(4);
                        } else if (checkedId == R.id.genres) {
                            setStartScreen(5);
                        }
                    } catch (Exception ex) {
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(mainLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                // Resetting the flag lets the next onStart bind again.
                serviceBound = false;
            }
        } catch (Exception ex) {
        }
        super.onStop();
    }

    public void onThemesClicked(View v) {
        try {
            Intent myIntent = new Intent(getApplicationContext(), ActivityThemes.class);
            try {
                myIntent.addFlags(myIntent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(myIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Same flow as onFeedbackClicked with a Translate subject.
     */
    public void onTranslateClicked(View v) {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final String subject = "Translate " + getString(R.string.app_name) + " " + versionName;
            final String mail = "support@app.example";
            final String uri = "mailto:" + mail + "?subject=" + subject;
            Intent myIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            myIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            Toast.makeText(getApplicationContext(),
                    getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();

            startActivity(myIntent);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
        }
    }

    public void onUseEnglishClicked(final View v) {
        try {
            // The new value reaches the service before restartApp saves the service state, ends
            // the process and relies on the alarm to relaunch the app.
            useEnglish = !useEnglish;
            service.setUseEnglish(useEnglish);
            useEnglishCheckbox.setChecked(useEnglish);
            restartApp();
        } catch (Exception ex) {
        }
    }
}

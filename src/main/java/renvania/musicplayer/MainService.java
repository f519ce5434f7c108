/*
 * Runs music playback as an Android service. It owns one MediaPlayer and its equalizer, bass boost
 * and virtualizer, scans MediaStore into an in-memory song library, and keeps queues, playlists,
 * favorites and ignored folders as files of one value per line under the app's files directory.
 * onCreate restores settings from SharedPreferences, loads those files and the library, then
 * builds the player, effects, notification channel, call and headset listeners and media session,
 * in that order. Commands arrive through bound calls, through intent extras in onStartCommand, and
 * through media session callbacks. Each ends in playSong, resume, pause or the next/previous
 * helpers, which refresh the foreground notification, the widget and the session. Most methods
 * catch and drop every exception, so a failure can leave state partly updated with nothing
 * reported.
 */
package renvania.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Scanner;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongGroup;

/**
 * Registers itself as the listener for audio focus changes, track completion and player errors, so
 * those callbacks arrive on this same instance and can act on its playback fields.
 */
public class MainService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Returning false from onUnbind tells Android not to call onRebind when clients bind again
     * later, so the onRebind override only forwards to the superclass.
     */
    private IBinder binder = new LocalBinder(); public IBinder onBind(Intent intent) { return binder; } public boolean onUnbind(Intent intent) { return false; } public void onRebind(Intent intent) { super.onRebind(intent); }
    /**
     * In-process clients get the service object itself through this binder and then call its
     * public methods directly, with no message passing in between.
     */
    public class LocalBinder extends Binder { MainService getService() { return MainService.this; } }

    /**
     * The order of steps matters. Preferences come first because the equalizer step reads saved
     * band levels. The library loads before the queue files because resetQueue copies from the
     * filtered library. The player must exist before the effects, which attach to its audio
     * session. The media session must exist before the first updateNotification, which reads its
     * token.
     */
    public void onCreate()
    {
        try
        {
            // Every get call supplies a default, so a first run with no stored keys starts with no
            // current song (-1), position 0, repeat mode 0, shuffle off and all sort orders
            // "name".
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            editor = prefs.edit();
            currentSongId = prefs.getLong("cur_song_id", -1);
            currentPosition = prefs.getInt("cur_song_pos", 0);
            repeatMode = prefs.getInt("repeat", 0);
            shuffleEnabled = prefs.getBoolean("shuffle", false);
            eqEnabled = prefs.getBoolean("eq_status", false);
            currentPreset = prefs.getInt("cur_preset", 0);
            bassBoostEnabled = prefs.getBoolean("bb_status", true);
            // Strengths are stored as ints and narrowed back to short here. savePreferences writes
            // them as ints, so a saved value round-trips unchanged.
            bassBoostStrength = (short)prefs.getInt("bb_level", 400);
            virtualizerEnabled = prefs.getBoolean("vr_status", true);
            virtualizerStrength = (short)prefs.getInt("vr_level", 0);
            songSortOrder = prefs.getString("sort_songs", "name");
            albumSortOrder = prefs.getString("sort_albums", "name");
            albumTrackSortOrder = prefs.getString("sort_album_tracks", "name");
            artistSortOrder = prefs.getString("sort_artists", "name");
            // Unlike the other sort orders, these two are always set to "default" and never read
            // from or written to preferences.
            defaultSortOrder1 = "default";
            defaultSortOrder2 = "default";
            genreSortOrder = prefs.getString("sort_genres", "name");
            folderSortOrder = prefs.getString("sort_folders", "name");
            folderSongSortOrder = prefs.getString("sort_folder_songs", "name");
            artistSongSortOrder = prefs.getString("sort_artist_songs", "name");
            genreSongSortOrder = prefs.getString("sort_genre_songs", "name");
            hideShortClipsSeconds = prefs.getInt("hide_short_clips", 60);
            pauseOnHeadphones = prefs.getBoolean("pause_on_headphones", true);
            useEnglish = prefs.getBoolean("use_english", false);
            fixNotifyIssue = prefs.getBoolean("fix_notify_issue", false);
            queueTitle = prefs.getString("queue_title", "");
            queueType = prefs.getString("queue_type", "");
            queueSelected = prefs.getBoolean("is_queue_selected", false);
            queueModified = prefs.getBoolean("is_queue_modified", false);
            // commit writes synchronously, so the running flag is stored before onCreate
            // continues. onDestroy writes it back as false.
            editor.putBoolean("service_running", true); editor.commit();
        } catch (Exception ignored) {}

        try
        {
            musicDir = getFilesDir().getPath() + "/music_player/";
            playlistsDir = musicDir + "/playlists/";
            ignoreFoldersFile = musicDir + "/ignore_folders";
            playingQueueFile = musicDir + "/playing_queue";
            unshuffleQueueFile = musicDir + "/unshuffle_queue";
            favoritesFile = musicDir + "/favorites";
            // mkdirs also creates missing parents, so both directories exist after these calls
            // even on a first run.
            new File(musicDir).mkdirs();
            new File(playlistsDir).mkdirs();
        } catch (Exception ignored) {}

        try
        {
            // Each line of the ignore file is one folder, stored in the form getFolderPath
            // produces, and matched case-insensitively by isIgnoredFolder. A missing file is
            // created empty.
            ignoredFolders = new ArrayList<>();
            File d = new File(ignoreFoldersFile);
            if (d.exists())
            {
                Scanner s = new Scanner(d);
                while (s.hasNextLine()) ignoredFolders.add(s.nextLine());
                s.close();
            }
            else d.createNewFile();
        }catch (Exception ignored) {}

        // The ignore list and the short-clip threshold must already be set, because loadLibrary
        // filters on them. On this first call queueIds is still null, so the queue cleanup inside
        // loadLibrary does nothing. The seek it may call is also skipped, because mediaPlayer is
        // still null.
        loadLibrary();

        try
        {
            // Both queue files hold one song id per line. A line that does not parse as a long
            // ends this whole block, so the unshuffled queue may be left partly loaded.
            queueIds = new ArrayList<>();
            File d = new File(playingQueueFile);
            if (d.exists() && d.isFile())
            {
                Scanner s = new Scanner(d);
                while (s.hasNextLine()) queueIds.add(Long.parseLong(s.nextLine()));
                s.close();
            }
            else d.createNewFile();
            unshuffledQueueIds = new ArrayList<>();
            d = new File(unshuffleQueueFile);
            if (d.exists() && d.isFile())
            {
                Scanner s = new Scanner(d);
                while (s.hasNextLine()) unshuffledQueueIds.add(Long.parseLong(s.nextLine()));
                s.close();
            }
            else d.createNewFile();
            // With no stored unshuffled order, both queues are rebuilt from the filtered library
            // in title order.
            if (unshuffledQueueIds.size() == 0) resetQueue();
        }catch (Exception ignored) {}

        try
        {
            // Falls back to the first filtered song when no song id was stored, so the
            // notification and widget have something to show.
            if (currentSongId == -1 && queueSongsFiltered != null && queueSongsFiltered.size() > 0) currentSongId = queueSongsFiltered.get(0).getId();
            // FLAG_IMMUTABLE is only defined from API 23. Older devices get FLAG_UPDATE_CURRENT
            // alone.
            pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        }catch (Exception ignored) {}

        try
        {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            // Without reference counting, one release undoes any number of acquire calls.
            // acquireWakeLock relies on this when it releases before acquiring again.
            wakeLock.setReferenceCounted(false);
        }catch (Exception ignored) {}

        try
        {
            mediaPlayer = new MediaPlayer();
            // audioSessionId stays 0 if the player could not be created, and the effect
            // constructors below then receive 0.
            audioSessionId = mediaPlayer.getAudioSessionId();
        }
        catch (Exception e) {mediaPlayer = null;}

        try
        {
            // The first argument is the effect priority, so the highest int asks for precedence
            // over other apps' effects on the same session.
            equalizer = new Equalizer(Integer.MAX_VALUE, audioSessionId);
            equalizer.setEnabled(eqEnabled);
            presetCount = (int)equalizer.getNumberOfPresets();
            presetNames = new String[presetCount];
            for (short i=0; i<presetCount; i++) presetNames[i] = equalizer.getPresetName(i);
            bandCount = (int)equalizer.getNumberOfBands();
            bandLevelRange = equalizer.getBandLevelRange();
            bandCenterFreqs = new int[bandCount];
            bandLevels = new short[bandCount];
            for (short i=0; i<bandCount; i++)
            {
                bandCenterFreqs[i] = equalizer.getCenterFreq(i);
                // Saved levels use keys band0, band1 and so on, matching what savePreferences
                // writes. A missing key gives level 0.
                bandLevels[i] = (short)prefs.getInt("band"+Integer.toString(i), 0);
            }
            for (short i=0; i<bandCount; i++) equalizer.setBandLevel(i, bandLevels[i]);
            // The preset is applied after the saved band levels. When the stored index is valid,
            // the engine therefore runs the preset's levels, while bandLevels still holds the
            // saved values.
            if (currentPreset >= 0 && currentPreset < presetCount) equalizer.usePreset((short)currentPreset);
        }
        catch (Exception e) {equalizer = null; bandLevelRange = new short[2]; bandLevelRange[0] = 0; bandLevelRange[1] = 0;}

        try
        {
            bassBoost = new BassBoost(Integer.MAX_VALUE, audioSessionId);
            bassBoost.setEnabled(bassBoostEnabled);
            // The saved strength defaults to 400. The setters later accept only values from 0 to
            // 1000.
            bassBoost.setStrength(bassBoostStrength);
        }catch (Exception e) {bassBoost = null;}

        try
        {
            virtualizer = new Virtualizer(Integer.MAX_VALUE, audioSessionId);
            virtualizer.setEnabled(virtualizerEnabled);
            virtualizer.setStrength(virtualizerStrength);
        }catch (Exception e) {virtualizer = null;}

        try
        {
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The notification channel is created with low importance. The same channel id
                // string is used by both the playback and the sleep timer notifications, so they
                // share user settings.
                notificationChannel = new NotificationChannel("PowerAudioNewMusicNotifyID", wakeLockTag, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }catch (Exception ignored) {}

        try{audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);}catch (Exception e) {audioManager = null;}
        try
        {
            // A ringing phone pauses playback and sets pausedByFocus. This listener never resumes
            // on its own. Only a later AUDIOFOCUS_GAIN resumes, and only while that flag is set.
            phoneStateListener = new PhoneStateListener()
            {
                public void onCallStateChanged(int state, String incomingNumber)
                {
                    if (state == TelephonyManager.CALL_STATE_RINGING)
                    {
                        if (isPlaying()) {pause(); pausedByFocus = true;}
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }catch (Exception ignored) {}

        try
        {
            headsetReceiver = new HeadphonesReceiver();
            headsetIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // The receiver listens for the broadcast Android sends when audio is about to switch
            // to the speaker. onDestroy unregisters it.
            registerReceiver(headsetReceiver, headsetIntentFilter);
        }catch (Exception ignored) {}

        // Unlike the other steps, this one is not wrapped in a try, so an exception here ends
        // onCreate.
        mediaSession = new MediaSessionCompat(getApplicationContext(), wakeLockTag);
        // Hardware media buttons and system transport controls are routed to the same methods the
        // notification and widget use.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS); mediaSession.setCallback(new MediaSessionCompat.Callback()
        {
            public void onPlay() {super.onPlay(); resume();}
            public void onPause() {super.onPause(); pause();}
            public void onSkipToPrevious() {super.onSkipToPrevious(); skipPrevious();}
            public void onSkipToNext() {super.onSkipToNext(); playNextSong();}
            // Stop only pauses and rewinds to 0. The service and its notification stay up.
            public void onStop() {super.onStop(); pause(); seek(0);}
            // The notification is refreshed after the seek so the session's reported position
            // matches the new one.
            public void onSeekTo(long pos) {super.onSeekTo(pos); seek((int)pos); updateNotification(isPlaying());}
        });

        // This first updateNotification also calls startForeground, which a service started with
        // startForegroundService must do soon after starting.
        try{updateNotification(isPlaying()); updateWidget(isPlaying());}catch (Exception ignored) {}
    }

    /**
     * A START_STICKY restart delivers a null intent. getExtras then throws, and the catch ignores
     * it, so a restart only rebuilds state through onCreate.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            if (intent.getExtras() != null)
            {
                // Only the first matching boolean extra in this chain is handled. Each notify_ and
                // widget_ pause key toggles between pause and resume, while the media_ keys only
                // act when the state differs.
                if (intent.getBooleanExtra("headphones_pause", false)) {if (pauseOnHeadphones && isPlaying()) pause();}
                else if (intent.getBooleanExtra("media_play", false)) {if (!isPlaying()) resume();}
                else if (intent.getBooleanExtra("media_pause", false)) {if (isPlaying()) pause();}
                else if (intent.getBooleanExtra("media_prev", false)) skipPrevious();
                else if (intent.getBooleanExtra("media_next", false)) playNextSong();
                else if (intent.getBooleanExtra("notify_pause", false)) {if (isPlaying()) pause(); else resume();}
                else if (intent.getBooleanExtra("notify_prev", false)) skipPrevious();
                else if (intent.getBooleanExtra("notify_next", false)) playNextSong();
                else if (intent.getBooleanExtra("notify_close", false)) {if (isPlaying()) pause(); stopSelf();}
                else if (intent.getBooleanExtra("widget_pause", false)) {if (isPlaying()) pause(); else resume();}
                else if (intent.getBooleanExtra("widget_prev", false)) skipPrevious();
                else if (intent.getBooleanExtra("widget_next", false)) playNextSong();
                else if (intent.getBooleanExtra("fill_widget_details", false)) updateWidget(isPlaying());
                else if (intent.getBooleanExtra("widshuffle", false)) setRepeatMode(repeatMode == 3 ? 0 : 3);
                else if (intent.getBooleanExtra("widrepeat", false)) setRepeatMode((repeatMode + 1) % 4);
                // This is checked apart from the chain above, so an intent can carry both a
                // control flag and a song id. For example, play_this_song=42 plays id 42, and -1
                // means absent.
                if (intent.getLongExtra("play_this_song", -1) != -1) playSong(intent.getLongExtra("play_this_song", -1));
            }
        } catch (Exception ignored) {}
        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * State is saved first, while the lists and effect values are still intact. The effects are
     * released before the player whose session they attach to.
     */
    public void onDestroy()
    {
        savePreferences(); saveQueues(); savePlaylists(); saveFavorites(); editor.putBoolean("service_running", false).commit();
        try
        {
            if (audioManager != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {if (audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);}
                else audioManager.abandonAudioFocus(this);
                audioManager = null;
                audioFocusGranted = false;
            }
            if (virtualizer != null) {virtualizer.release(); virtualizer = null;}
            if (bassBoost != null) {bassBoost.release(); bassBoost = null;}
            if (equalizer != null) {equalizer.release(); equalizer = null;}
            if (mediaPlayer != null) {mediaPlayer.release(); mediaPlayer = null;}
            if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            if (mediaSession != null) {mediaSession.release(); mediaSession = null;}
            // The wake lock is only released, and the field cleared, when it is held.
            if (wakeLock != null && wakeLock.isHeld()) {wakeLock.release(); wakeLock = null;}
            unregisterReceiver(headsetReceiver);
        }catch (Exception ignored) {}

        // Cancelling stops a pending onFinish from pausing or posting a notification after the
        // service is gone.
        try {if (sleepTimer != null) {sleepTimer.cancel(); sleepTimer = null;}}catch (Exception ignored) {}

        super.onDestroy();
    }

    /**
     * pausedByFocus separates pauses caused by focus loss or an incoming call from pauses the user
     * made, so regaining focus only resumes the former.
     */
    public void onAudioFocusChange(int focusChange)
    {
        try
        {
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // The flag is cleared after resuming, so a second GAIN does not restart a
                    // track the user paused since then.
                    if (pausedByFocus) {resume(); pausedByFocus = false;}
                    audioFocusGranted = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying()) {pause(); pausedByFocus = true;}
                    audioFocusGranted = false;
                    break;
                // The duck case pauses fully instead of lowering volume. Both transient cases
                // leave audioFocusGranted unchanged.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (!isPlaying()) return;
                    pause();
                    pausedByFocus = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (!isPlaying()) return;
                    pause();
                    pausedByFocus = true;
                    break;
            }
        } catch (Exception ignored) {}

    }

    /**
     * Resetting currentPosition to 0 before saving means a restart begins the finished track from
     * the start.
     */
    public void onCompletion(MediaPlayer mp)
    {
        try
        {
            updateNotification(false); updateWidget(false); currentPosition = 0; savePreferences(); saveQueues(); savePlaylists(); saveFavorites();
            // Repeat mode 2 replays the same id. Every other mode asks getNextSongId, which
            // returns -1 at the end of the queue unless mode 1 wraps around.
            long d = (repeatMode == 2) ? currentSongId : getNextSongId();
            // Playback goes through requestPlaySong, an intent to onStartCommand, instead of
            // calling playSong directly.
            if (d != -1) requestPlaySong(d); else showToast(getString(R.string.this_is_the_last_song_in_queue));
        } catch (Exception ignored) {}
    }

    /**
     * Returning true marks the error as handled, which keeps MediaPlayer from also calling
     * onCompletion. The reset leaves the player idle until playSong or resume prepares it again.
     */
    public boolean onError(MediaPlayer mp, int w, int e) {try{mediaPlayer.reset();}catch (Exception ignored) {} return true;}

    /**
     * Changing the threshold rebuilds the filtered library right away. The new value is only
     * persisted by a later savePreferences.
     */
    public void setHideShortClipsSeconds(int hideShortClipsSeconds) {try{this.hideShortClipsSeconds = hideShortClipsSeconds; loadLibrary();}catch (Exception ignored) {}}
    public void setPauseOnHeadphones(boolean b) {try{pauseOnHeadphones = b; editor.putBoolean("pause_on_headphones", pauseOnHeadphones); editor.commit();}catch (Exception ignored) {}}
    /**
     * Only the flag is stored. Nothing here reloads strings or resources.
     */
    public void setUseEnglish(boolean b) {useEnglish = b; editor.putBoolean("use_english", useEnglish); editor.commit();}
    /**
     * The notification is rebuilt at once, because this flag chooses between the custom layout and
     * the MediaStyle layout.
     */
    public void setFixNotifyIssue(boolean b) {fixNotifyIssue = b; editor.putBoolean("fix_notify_issue", fixNotifyIssue); editor.commit(); updateNotification(isPlaying());}
    /**
     * The sort order setters only change memory. The values reach preferences on the next
     * savePreferences, which pause, onCompletion and onDestroy call.
     */
    public void setSongSortOrder(String s) {songSortOrder = s;}
    public void setAlbumSortOrder(String s) {albumSortOrder = s;}
    public void setAlbumTrackSortOrder(String s) {albumTrackSortOrder = s;}
    public void setArtistSortOrder(String s) {artistSortOrder = s;}
    public void setGenreSortOrder(String s) {genreSortOrder = s;}
    public void setFolderSortOrder(String s) {folderSortOrder = s;}
    public void setFolderSongSortOrder(String s) {folderSongSortOrder = s;}
    public void setArtistSongSortOrder(String s) {artistSongSortOrder = s;}
    public void setGenreSongSortOrder(String s) {genreSongSortOrder = s;}
    public int getHideShortClipsSeconds() {return hideShortClipsSeconds;}
    public boolean isUseEnglish() {return useEnglish;}
    public boolean isFixNotifyIssue() {return fixNotifyIssue;}
    public boolean isPauseOnHeadphones() {return pauseOnHeadphones;}
    public boolean isEqEnabled() {return eqEnabled;}
    public int getRepeatMode() {return repeatMode;}
    public int getBandCount() {return bandCount;}
    public String getSongSortOrder() {return songSortOrder;}
    public String getAlbumSortOrder() {return albumSortOrder;}
    public String getAlbumTrackSortOrder() {return albumTrackSortOrder;}
    public String getArtistSortOrder() {return artistSortOrder;}
    public String getGenreSortOrder() {return genreSortOrder;}
    public String getFolderSortOrder() {return folderSortOrder;}
    public String getFolderSongSortOrder() {return folderSongSortOrder;}
    public String getArtistSongSortOrder() {return artistSongSortOrder;}
    public String getGenreSongSortOrder() {return genreSongSortOrder;}
    public boolean isBassBoostEnabled() {return bassBoostEnabled;}
    public short getBassBoostStrength() {return bassBoostStrength;}
    public boolean isVirtualizerEnabled() {return virtualizerEnabled;}
    public short getVirtualizerStrength() {return virtualizerStrength;}
    public boolean isQueueSelected() {return queueSelected;}
    public boolean isQueueModified() {return queueModified;}
    public String getQueueTitle() {return queueTitle;}
    public String getQueueType() {return queueType;}
    /**
     * These getters return the service's own lists, not copies, so a caller that edits them
     * changes service state.
     */
    public ArrayList<Long> getFavorites() {return favoriteIds;}
    public ArrayList<Playlist> getGenreList() {return genres;}
    public ArrayList<Song> getAllSongs() {return allSongs;}
    public ArrayList<Song> getFilteredSongs() {return queueSongsFiltered;}
    public int getPresetCount() {return presetCount;}
    public int getCurrentPreset() {return currentPreset;}
    public short[] getBandLevelRange() {return bandLevelRange;}
    /**
     * Out-of-range band or preset indexes return 0 or an empty string instead of throwing.
     */
    public int getBandCenterFreq(int band) {if (band >= 0 && band < bandCount) return bandCenterFreqs[band]; return 0;}
    public short getBandLevel(short band) {if (band >= 0 && band < bandCount) return bandLevels[band]; return 0;}
    public String getPresetName(int p) {if (p >= 0 && p < presetCount) return presetNames[p]; else return "";}
    /**
     * While paused or stopped, this reports the position that pause or seek last stored, in
     * milliseconds.
     */
    public int getPlaybackPosition() {try {return isPlaying() ? mediaPlayer.getCurrentPosition() : currentPosition;}catch (Exception e) {return 0;}}
    public ArrayList<SongGroup> getPlaylists() {return playlists;}
    public ArrayList<Song> getQueueSongs() {return queueSongs;}
    public long getCurrentSongId() {return currentSongId;}
    public long getSleepTimerRemaining() {return sleepTimerRemaining;}

    /**
     * Starting the service with the id routes playback through onStartCommand. On Android O and
     * later, startForegroundService needs a startForeground call soon after, which playSong makes
     * through updateNotification.
     */
    public void requestPlaySong(long d)
    {
        try
        {
            Intent i = new Intent(this, MainService.class).putExtra("play_this_song", d);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
        }
        catch (Exception ignored) {}
    }

    /**
     * Plays from the start, with a synchronous prepare on the calling thread. currentSongId
     * changes only after start succeeds, so a failed id leaves the previous song current.
     */
    public void playSong(long songId)
    {
        try
        {
            if (mediaPlayer != null)
            {
                // Audio focus is requested only while not marked granted. A denied request leaves
                // the flag false, so the next play asks again.
                if (!audioFocusGranted) requestAudioFocus();
                acquireWakeLock();
                mediaPlayer.reset();
                // The audio attributes must be set while the player is idle, which the reset above
                // ensures, and before setDataSource and prepare.
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                // The MediaStore row id becomes a content URI. Songs are always addressed by id,
                // never by file path.
                Uri trackUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                mediaPlayer.setDataSource(getApplicationContext(), trackUri); mediaPlayer.prepare(); mediaPlayer.start(); mediaPlayer.setLooping(false);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                previousSongId = currentSongId;
                currentSongId = songId;
                updateNotification(true);
                updateWidget(true);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds allSongs from MediaStore, sorts it by title, and derives queueSongsFiltered. It
     * then reloads playlists, favorites and genres, which resolve ids against those lists, and
     * finally makes sure currentSongId still names a song.
     */
    public void loadLibrary()
    {
        try
        {
            allSongs = new ArrayList<>();
            // Genre columns exist in the media table only from API 30. Older devices get genres
            // from the separate genres table in loadGenres.
            String[] a = Build.VERSION.SDK_INT >= 30 ? new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.GENRE, MediaStore.Audio.Media.GENRE_ID} : new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.TRACK};
            Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, a, null, null, null);
            if (c != null && c.moveToFirst())
            {
                int colTitle = c.getColumnIndex(MediaStore.Audio.Media.TITLE), colId = c.getColumnIndex(MediaStore.Audio.Media._ID), colArtist = c.getColumnIndex(MediaStore.Audio.Media.ARTIST), colAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM), colAlbumId = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID), colDuration = c.getColumnIndex(MediaStore.Audio.Media.DURATION), colPath = c.getColumnIndex(MediaStore.Audio.Media.DATA), colDate = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED), colTrack = c.getColumnIndex(MediaStore.Audio.Media.TRACK);
                // These indexes stay 0 and are never read below API 30, where genreId is 0 and the
                // genre falls back to the unknown string.
                int colGenreId = 0, colGenre = 0;
                if (Build.VERSION.SDK_INT >= 30) {colGenreId = c.getColumnIndex(MediaStore.Audio.Media.GENRE_ID); colGenre = c.getColumnIndex(MediaStore.Audio.Media.GENRE);}
                do
                {
                    long thisId = c.getLong(colId);
                    String thisTitle = c.getString(colTitle), thisArtist = c.getString(colArtist), thisAlbum = c.getString(colAlbum), thisPath = c.getString(colPath), thisGenre = "";
                    long thisAlbumId = c.getLong(colAlbumId), thisDuration = c.getLong(colDuration), thisDate = c.getLong(colDate);
                    int gcn = c.getInt(colTrack);
                    long genreId = 0;
                    if (Build.VERSION.SDK_INT >= 30) {genreId = c.getLong(colGenreId); thisGenre = c.getString(colGenre);}
                    // Empty or null fields become the localized "unknown" string, so later calls
                    // such as equalsIgnoreCase and trim never see null.
                    if (thisTitle == null || thisTitle.isEmpty()) thisTitle = getString(R.string.unknown);
                    if (thisArtist == null || thisArtist.isEmpty()) thisArtist = getString(R.string.unknown);
                    if (thisAlbum == null || thisAlbum.isEmpty()) thisAlbum = getString(R.string.unknown);
                    if (thisPath == null || thisPath.isEmpty()) thisPath = getString(R.string.unknown);
                    if (thisGenre == null || thisGenre.isEmpty()) thisGenre = getString(R.string.unknown);
                    // An unknown title is replaced by the file name. For example, a path ending in
                    // "/Music/song.mp3" becomes the title "song.mp3".
                    if (thisTitle.equalsIgnoreCase("unknown") || thisTitle.equalsIgnoreCase(getString(R.string.unknown))) thisTitle = getFileName(thisPath);
                    Song song = new Song(thisId, thisTitle.trim(), thisArtist.trim(), thisAlbum.trim(), thisAlbumId, thisDuration, thisPath.trim(), thisDate, gcn, 0, genreId, thisGenre.trim());
                    allSongs.add(song);
                } while (c.moveToNext());
            }
            if (c != null) {c.close();}
        }
        catch (Exception ignored) {}

        try
        {
            // Titles are compared upper-cased, which gives a case-insensitive title order.
            // resetQueue copies this order into the queues.
            Collections.sort(allSongs, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        }catch (Exception ignored) {}

        try
        {
            queueSongsFiltered = new ArrayList<>();
            for (int i=0; i<allSongs.size(); i++)
            {
                // Duration is in milliseconds and divided by 1000 with integer division, and must
                // be strictly above the threshold. With 60, a 60999 ms clip gives 60 and is
                // hidden, while 61000 ms gives 61 and is kept.
                if (!isIgnoredPath(allSongs.get(i).getPath()) && (allSongs.get(i).getDuration() / 1000) > hideShortClipsSeconds) queueSongsFiltered.add(allSongs.get(i));
            }
        }
        catch (Exception ignored) {}

        // These run after the filter because they resolve ids against the new lists. The saves
        // that follow rewrite those files, and saveFavorites drops ids no longer in allSongs.
        loadPlaylists();
        loadFavorites();
        loadGenres();
        savePlaylists(); saveFavorites();
        removeMissingSongs();
        try
        {
            // If the current song vanished, the player is reset and the first filtered song
            // becomes current. With an empty library the id becomes -1. seek(0) also clears the
            // saved position.
            if (findSongById(currentSongId) == null)
            {
                if (queueSongsFiltered.size() > 0) {if (mediaPlayer != null) mediaPlayer.reset(); currentSongId = queueSongsFiltered.get(0).getId(); seek(0);}
                else {if (mediaPlayer != null) mediaPlayer.reset(); currentSongId = -1; seek(0);}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Any existing timer is cancelled first, so a call with 0 just cancels. pT is in milliseconds,
     * and the remaining time is refreshed once a minute. For example, 1800000 reports 1800000 at
     * first and about 1740000 after the first tick.
     */
    public void setSleepTimer(final long pT)
    {
        try
        {
            if (sleepTimer != null) {sleepTimer.cancel(); sleepTimer = null; sleepTimerRemaining = 0;}
            if (pT == 0) return;
            sleepTimer = new CountDownTimer(pT, 60000)
            {
                public void onTick(long millisUntilFinished) {sleepTimerRemaining = millisUntilFinished;}
                // When time runs out, playback is paused, the timer fields are cleared, and a
                // notification tells the user why playback stopped.
                public void onFinish() {if (isPlaying()) pause(); sleepTimer.cancel(); sleepTimer = null; sleepTimerRemaining = 0; showSleepTimerNotification();}
            };
            sleepTimer.start();
            sleepTimerRemaining = pT;
        } catch (Exception ignored) {}
    }

    /**
     * Uses notification id 0, apart from the foreground notification's id, so it appears alongside
     * it and can be dismissed on its own.
     */
    public void showSleepTimerNotification()
    {
        try
        {
            NotificationCompat.Builder n = new NotificationCompat.Builder(this);
            n.setSmallIcon(R.drawable.ic_launcher_small2);
            n.setContentTitle(getString(R.string.playback_paused_by_sleep_timer));
            n.setContentText(getString(R.string.you_have_set_a_timer));
            n.setChannelId("PowerAudioNewMusicNotifyID");
            n.setAutoCancel(true);
            n.setOngoing(false);
            Intent i = new Intent(this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            n.setContentIntent(PendingIntent.getActivity(this, 0, i, pendingIntentFlags));
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, n.build());
        } catch (Exception ignored) {}
    }

    /**
     * With no slash, lastIndexOf returns -1, so the whole string comes back. Only a null path
     * reaches the catch.
     */
    public String getFileName(String path) {try{return path.substring(path.lastIndexOf("/")+1);}catch (Exception e) {return getString(R.string.unknown);}}

    /**
     * Builds genre groups from the filtered library only, so ignored and short tracks never
     * appear. Names are merged case-insensitively.
     */
    public void loadGenres()
    {
        try
        {
            genres = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= 30)
            {
                for (int i=0; i<queueSongsFiltered.size(); i++)
                {
                    // From API 30, songs are grouped by their genre text. The first song seen for
                    // a name supplies the group's genre id.
                    if (getGenre(queueSongsFiltered.get(i).getGenre()) != null) getGenre(queueSongsFiltered.get(i).getGenre()).addSong(queueSongsFiltered.get(i));
                    else
                    {
                        ArrayList<Song> songList = new ArrayList<>();
                        songList.add(queueSongsFiltered.get(i));
                        String gn = (queueSongsFiltered.get(i).getGenre() != null && !queueSongsFiltered.get(i).getGenre().isEmpty() ? queueSongsFiltered.get(i).getGenre() : getString(R.string.unknown));
                        genres.add(new Playlist(queueSongsFiltered.get(i).getGenreId(), gn.trim(), songList));
                    }
                }
            }
            else
            {
                ArrayList<Playlist> sg = new ArrayList<>();
                String[] gParams = {MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID};
                Cursor c = getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, gParams, null, null, null);
                if (c != null && c.moveToFirst())
                {
                    int colName = c.getColumnIndex(MediaStore.Audio.Genres.NAME);
                    int colId = c.getColumnIndex(MediaStore.Audio.Genres._ID);
                    do
                    {
                        String n = c.getString(colName);
                        if (n == null || n.isEmpty()) n = getString(R.string.unknown);
                        // Builds a per-genre members query for each genre, which costs one extra
                        // query per genre.
                        long id = Long.parseLong(c.getString(colId));
                        ArrayList<Song> thisSongs = new ArrayList<>();
                        String[] s = { MediaStore.Audio.Genres.Members._ID };
                        Cursor d = getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", id), s, null, null, null);
                        if (d != null && d.moveToFirst())
                        {
                            int colSongId = d.getColumnIndex(MediaStore.Audio.Genres.Members._ID);
                            do
                            {
                                long songId = d.getLong(colSongId);
                                // findSong searches the filtered list, so members that are ignored
                                // or too short are left out.
                                if (findSong(songId) != null) thisSongs.add(findSong(songId));
                            } while (d.moveToNext());
                        }
                        if (d != null) {d.close();}
                        // In a do-while loop, continue jumps to the moveToNext condition, so
                        // genres with no remaining songs are skipped without ending the loop.
                        if (thisSongs.size() == 0) continue;
                        Playlist sgg = new Playlist(id, n.trim(), thisSongs);
                        sg.add(sgg);
                    } while (c.moveToNext());
                }
                if (c != null) {c.close();}

                for (int i=0; i<sg.size(); i++)
                {
                    // Separate genre rows with the same name, ignoring case, are merged into the
                    // first group by appending their songs.
                    if (getGenre(sg.get(i).getName()) != null) getGenre(sg.get(i).getName()).addSongs(sg.get(i).getSongs());
                    else genres.add(sg.get(i));
                }
            }
        }catch (Exception ignored) {}
    }

    /**
     * Replaces the list, rewrites the file one folder per line, then reloads the library so the
     * new filter takes effect at once.
     */
    public void saveIgnoredFolders(ArrayList<String> folders)
    {
        try
        {
            ignoredFolders = new ArrayList<>();
            ignoredFolders.addAll(folders);
            new File(ignoreFoldersFile).delete();
            FileWriter f = new FileWriter(ignoreFoldersFile);
            String n = System.getProperty("line.separator");
            for (int i=0; i<ignoredFolders.size(); i++) {f.write(ignoredFolders.get(i) + n);}
            f.close();
            loadLibrary();
        } catch (Exception ignored) {}
    }

    /**
     * Compares only the song's parent folder, in getFolderPath form. Subfolders of an ignored
     * folder are not matched.
     */
    public boolean isIgnoredPath(String path) {return isIgnoredFolder(getFolderPath(path));}
    public boolean isIgnoredFolder(String path)
    {
        try {for (int i=0; i<ignoredFolders.size(); i++) {if (ignoredFolders.get(i).equalsIgnoreCase(path)) return true;}}catch (Exception ignored) {}
        return false;
    }

    public void setQueueTitle(String s) {queueTitle = s;}
    public void setQueueType(String s) {queueType = s;}
    public void setQueueSelected(boolean b) {queueSelected = b;}
    public void setQueueModified(boolean b) {queueModified = b;}

    /**
     * Each file is deleted, then rewritten in full with one id per line. onCreate reads them back
     * with Long.parseLong per line.
     */
    public void saveQueues()
    {
        try
        {
            new File(playingQueueFile).delete();
            FileWriter f = new FileWriter(playingQueueFile);
            String n = System.getProperty("line.separator");
            for (int i=0; i<queueIds.size(); i++) {f.write(Long.toString(queueIds.get(i)) + n);}
            f.close();
            new File(unshuffleQueueFile).delete();
            f = new FileWriter(unshuffleQueueFile);
            n = System.getProperty("line.separator");
            for (int i=0; i<unshuffledQueueIds.size(); i++) {f.write(Long.toString(unshuffledQueueIds.get(i)) + n);}
            f.close();
        } catch (Exception ignored) {}
    }

    /**
     * All keys go out in one commit, including one band key per equalizer band, matching the keys
     * onCreate reads.
     */
    public void savePreferences()
    {
        try
        {
            editor.putLong("cur_song_id", currentSongId);
            editor.putInt("cur_song_pos", currentPosition);
            editor.putInt("repeat", repeatMode);
            editor.putBoolean("shuffle", shuffleEnabled);
            editor.putBoolean("eq_status", eqEnabled);
            editor.putInt("cur_preset", currentPreset);
            editor.putBoolean("bb_status", bassBoostEnabled);
            editor.putInt("bb_level", bassBoostStrength);
            editor.putBoolean("vr_status", virtualizerEnabled);
            editor.putInt("vr_level", virtualizerStrength);
            editor.putString("sort_songs", songSortOrder);
            editor.putString("sort_albums", albumSortOrder);
            editor.putString("sort_album_tracks", albumTrackSortOrder);
            editor.putString("sort_artists", artistSortOrder);
            editor.putString("sort_genres", genreSortOrder);
            editor.putString("sort_folders", folderSortOrder);
            editor.putString("sort_folder_songs", folderSongSortOrder);
            editor.putString("sort_artist_songs", artistSongSortOrder);
            editor.putString("sort_genre_songs", genreSongSortOrder);
            editor.putInt("hide_short_clips", hideShortClipsSeconds);
            editor.putBoolean("pause_on_headphones", pauseOnHeadphones);
            editor.putBoolean("use_english", useEnglish);
            editor.putBoolean("fix_notify_issue", fixNotifyIssue);
            editor.putString("queue_title", queueTitle);
            editor.putString("queue_type", queueType);
            editor.putBoolean("is_queue_selected", queueSelected);
            editor.putBoolean("is_queue_modified", queueModified);
            for (int i=0; i<bandCount; i++) editor.putInt("band"+Integer.toString(i), (int)bandLevels[i]);
            editor.commit();
        } catch (Exception ignored) {}
    }

    /**
     * Both queues are rebuilt from the filtered library in title order, and the queue is labeled
     * as all songs. shuffleEnabled is not applied here.
     */
    public void resetQueue()
    {
        try
        {
            unshuffledQueueIds.clear();
            for (int i=0; i<queueSongsFiltered.size(); i++) {unshuffledQueueIds.add(queueSongsFiltered.get(i).getId());}
            queueIds.clear();
            queueIds.addAll(unshuffledQueueIds);
            queueTitle = ""; queueType = getString(R.string.all_songs);
        } catch (Exception ignored) {}
    }

    /**
     * Only the shuffled order is replaced. The unshuffled order is left as it was.
     */
    public void setQueueIds(long[] ids)
    {
        try
        {
            queueIds = new ArrayList<>();
            for (int i=0; i<ids.length; i++) {queueIds.add(ids[i]);}
        } catch (Exception ignored) {}
    }

    /**
     * Both orders start as the given ids, and then the shuffled order is always permuted, whatever
     * shuffleEnabled is.
     */
    public void setQueue(long[] ids)
    {
        try
        {
            queueIds = new ArrayList<>();
            unshuffledQueueIds = new ArrayList<>();
            for (int i=0; i<ids.length; i++) {queueIds.add(ids[i]); unshuffledQueueIds.add(ids[i]);}
            shuffleQueue();
        } catch (Exception ignored) {}
    }

    public void replaceQueue(long[] ids) {try{setQueue(ids);}catch (Exception ignored) {}}

    public void setUnshuffledQueue(long[] ids)
    {
        try
        {
            unshuffledQueueIds = new ArrayList<>();
            for (int i=0; i<ids.length; i++) {unshuffledQueueIds.add(ids[i]);}
        } catch (Exception ignored) {}
    }

    /**
     * Keeps a copy of the ids and resolves each to a Song from allSongs. An id that is not found
     * adds a null entry.
     */
    public void setQueueSongs(ArrayList<Long> ids)
    {
        try
        {
            queueSongIdsBackup = new ArrayList<>();
            queueSongIdsBackup.addAll(ids);
            queueSongs = new ArrayList<>();
            for (int i=0; i<ids.size(); i++) queueSongs.add(findSongById(ids.get(i)));
        } catch (Exception ignored) {}
    }

    public boolean isFavorite(long songId) {try{return favoriteIds.contains(songId);}catch (Exception e) {return false;}}

    public void addFavorite(long songId)
    {
        try
        {
            // A song that is already a favorite shows the same "added" toast and changes nothing.
            if (favoriteIds.contains(songId)) {showToast(getString(R.string.added_to_favorites)); return;}
            favoriteIds.add(songId);
            new File(favoritesFile).delete();
            FileWriter f = new FileWriter(favoritesFile);
            String n = System.getProperty("line.separator");
            for (int i=0; i<favoriteIds.size(); i++) {f.write(Long.toString(favoriteIds.get(i)) + n);}
            f.close(); showToast(getString(R.string.added_to_favorites));
            // Reloading from the file just written rebuilds favoriteIds from disk, so memory
            // matches what was saved.
            loadFavorites();
        } catch (Exception ignored) {}
    }

    public void removeFavorite(long songId)
    {
        try
        {
            if (!favoriteIds.contains(songId)) return;
            // Boxing to Long makes remove match by value instead of by position.
            favoriteIds.remove(Long.valueOf(songId));
            new File(favoritesFile).delete();
            FileWriter f = new FileWriter(favoritesFile);
            String n = System.getProperty("line.separator");
            for (int i=0; i<favoriteIds.size(); i++) {f.write(Long.toString(favoriteIds.get(i)) + n);}
            f.close(); showToast(getString(R.string.removed_from_favorites));
            loadFavorites();
        } catch (Exception ignored) {}
    }

    public void removeFavorites(ArrayList<Long> ids)
    {
        try
        {
            // Each element is already a Long, so remove(Object) drops it by value. Ids that are
            // not present are ignored.
            for (int k=0; k<ids.size(); k++) favoriteIds.remove(ids.get(k));
            new File(favoritesFile).delete();
            FileWriter f = new FileWriter(favoritesFile);
            String n = System.getProperty("line.separator");
            for (int i=0; i<favoriteIds.size(); i++) {f.write(Long.toString(favoriteIds.get(i)) + n);}
            f.close();
            Toast.makeText(getApplicationContext(), getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
            loadFavorites();
        } catch (Exception ignored) {}
    }

    public void saveFavorites()
    {
        try
        {
            // Favorites whose ids are not in allSongs are pruned before each write, so deleted
            // tracks drop out of the file.
            removeMissingFavorites();
            new File(favoritesFile).delete();
            FileWriter f = new FileWriter(favoritesFile);
            String n = System.getProperty("line.separator");
            for (int i=0; i<favoriteIds.size(); i++) {f.write(Long.toString(favoriteIds.get(i)) + n);}
            f.close();
        } catch (Exception ignored) {}
    }

    /**
     * Rewrites one file per playlist from its getSongIds, using the group's getName value as the
     * file location. Each write replaces the whole file.
     */
    public void savePlaylists()
    {
        try
        {
            for (int k=0; k<getPlaylists().size(); k++)
            {
                ArrayList<Long> s = getPlaylists().get(k).getSongIds();
                new File(getPlaylists().get(k).getName()).delete();
                FileWriter f = new FileWriter(getPlaylists().get(k).getName());
                String n = System.getProperty("line.separator");
                for (int i=0; i<s.size(); i++) f.write(Long.toString(s.get(i)) + n);
                f.close();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Modes: 0 stops at the queue end, 1 wraps to the start, 2 replays the current track when it
     * finishes, and 3 turns on shuffle. Mode 2 only affects onCompletion, not the next button.
     */
    public void setRepeatMode(int mode)
    {
        try
        {
            repeatMode = mode;
            setShuffle(repeatMode == 3);
        } catch (Exception ignored) {}
    }

    public void removeFromQueue(ArrayList<Long> ids) {try{queueIds.removeAll(ids); unshuffledQueueIds.removeAll(ids);}catch (Exception ignored) {}}
    public void removeFromQueues(long id) {try{queueIds.remove(Long.valueOf(id)); unshuffledQueueIds.remove(Long.valueOf(id));}catch (Exception ignored) {}}
    /**
     * The index only moves forward when an entry is kept, so runs of missing ids are all removed.
     * If the unshuffled queue ends up empty, both queues are rebuilt from the library.
     */
    public void removeMissingSongs() {try{int i = 0; while (i<queueIds.size()) {if (findSongById(queueIds.get(i)) == null) queueIds.remove(i); else i++;} int k = 0; while (k<unshuffledQueueIds.size()) {if (findSongById(unshuffledQueueIds.get(k)) == null) unshuffledQueueIds.remove(k); else k++;} if (unshuffledQueueIds.size() == 0) resetQueue();}catch (Exception ignored) {}}
    public void removeMissingFavorites() {try{int i = 0; while (i<favoriteIds.size()) {if (findSongById(favoriteIds.get(i)) == null) favoriteIds.remove(i); else i++;}}catch (Exception ignored) {}}

    /**
     * Creates the empty playlist file, reloads playlists so getPlaylist can find it, and then adds
     * the songs.
     */
    public void createPlaylistWithSongs(ArrayList<Long> ids, String name)
    {
        try
        {
            if (getPlaylist(name.trim()) != null) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();}
            else {new File(playlistsDir + "/" + name.trim()).createNewFile(); loadPlaylists(); addAllToPlaylist(name, ids);}
        } catch (Exception ignored) {}
    }

    /**
     * Returns -1 when the queue list is null. The index getters also return -1 when the current
     * song is not in the queue.
     */
    public int getUnshuffledQueueSize() {try{return unshuffledQueueIds.size();}catch (Exception e) {return -1;}}
    public int getQueueIndex() {try{return queueIds.indexOf(currentSongId);}catch (Exception e) {return -1;}}
    public int getUnshuffledQueueIndex() {try{return unshuffledQueueIds.indexOf(currentSongId);}catch (Exception e) {return -1;}}

    public void setVirtualizerEnabled(boolean b) {try{if (virtualizer!=null) {virtualizer.setEnabled(b); virtualizerEnabled = b;}}catch (Exception ignored) {}}
    /**
     * The strength is accepted only in 0 to 1000, and the cached value changes only after the
     * effect accepts it.
     */
    public void setVirtualizerStrength(short s) {try{if (virtualizer!=null && s>=0 && s<=1000) {virtualizer.setStrength(s); virtualizerStrength = s;}}catch (Exception ignored) {}}
    public void setBassBoostEnabled(boolean b) {try{if (bassBoost!=null) {bassBoost.setEnabled(b); bassBoostEnabled = b;}}catch (Exception ignored) {}}
    public void setBassBoostStrength(short s) {try{if (bassBoost!=null && s>=0 && s<=1000) {bassBoost.setStrength(s); bassBoostStrength = s;}}catch (Exception ignored) {}}
    /**
     * After a preset is applied, the band levels are read back from the engine, so getBandLevel
     * reports the preset's actual values.
     */
    public void setPreset(short s) {try{if (equalizer!=null && s>=0 && s<presetCount) {equalizer.usePreset(s); currentPreset = equalizer.getCurrentPreset();} for (int i=0; i<bandCount; i++) {bandLevels[i] = equalizer.getBandLevel((short)i);}}catch (Exception ignored) {}}
    /**
     * After a manual band change, currentPreset is refreshed from the engine, so it can leave the
     * preset the user chose earlier.
     */
    public void setBandLevel(short b, short l) {try{if (equalizer!=null) {if (b>=0 && b<bandCount && l>=bandLevelRange[0] && l<=bandLevelRange[1]) equalizer.setBandLevel((short)b, l); bandLevels[b] = l; currentPreset = equalizer.getCurrentPreset();}}catch (Exception ignored) {}}
    public void setEqEnabled(boolean b) {try{if (equalizer!=null) {equalizer.setEnabled(b); eqEnabled = b;}}catch (Exception ignored) {}}
    /**
     * The position is stored before pausing, because resume rebuilds the player and seeks back to
     * it. Every state file is saved on each pause.
     */
    public void pause() {try{if (mediaPlayer != null && isPlaying()) {currentPosition = mediaPlayer.getCurrentPosition(); mediaPlayer.pause();} if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); updateNotification(false); updateWidget(false); savePreferences(); saveQueues(); savePlaylists(); saveFavorites();}catch (Exception ignored) {}}
    /**
     * Resume rebuilds the player from scratch instead of calling start. It resets, prepares the
     * current id again and seeks to currentPosition, so it also works after onError or loadLibrary
     * reset the player. For example, a pause at 83000 ms resumes at 83000.
     */
    public void resume() {try{if (mediaPlayer != null && !isPlaying()) {if (!audioFocusGranted) requestAudioFocus(); acquireWakeLock(); mediaPlayer.reset(); mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build()); mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK); Uri i = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentSongId); mediaPlayer.setDataSource(getApplicationContext(), i); mediaPlayer.prepare(); mediaPlayer.seekTo(currentPosition); mediaPlayer.start(); mediaPlayer.setLooping(false); mediaPlayer.setOnCompletionListener(this); mediaPlayer.setOnErrorListener(this); updateNotification(true); updateWidget(true);}}catch (Exception ignored) {}}
    /**
     * Storing pos lets a seek while paused take effect when resume later calls seekTo with
     * currentPosition.
     */
    public void seek(int pos) {if (mediaPlayer != null) {mediaPlayer.seekTo(pos); currentPosition = pos; updateNotification(isPlaying());}}
    public void skipPrevious() {try{playPreviousSong(); }catch (Exception ignored) {}}
    /**
     * Rebuilds the session state, the custom RemoteViews and the notification each time. Posting
     * again with the same foreground id replaces the previous notification.
     */
    public void updateNotification(final boolean px)
    {
        try
        {
            updateMediaSession(isPlaying());
            notifyRemoteViews = new RemoteViews(getPackageName(), R.layout.layout_notify);
            Intent i = (new Intent(this, ActivityMain.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.setAction(Intent.ACTION_MAIN);i.addCategory(Intent.CATEGORY_LAUNCHER); i.putExtra("intent", "start_from_notify");
            // Android treats two PendingIntents as the same when their intents differ only in
            // extras. Distinct request codes, 1 to 5 here and 100 to 103 for the widget, keep each
            // button's action separate.
            PendingIntent p = PendingIntent.getActivity(this, 1, i, pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE);

            Intent ii1 = (new Intent(this, MainService.class)).putExtra("notify_prev", true);
            Intent ii2 = (new Intent(this, MainService.class)).putExtra("notify_pause", true);
            Intent ii3 = (new Intent(this, MainService.class)).putExtra("notify_next", true);
            Intent ii4 = (new Intent(this, MainService.class)).putExtra("notify_close", true);
            PendingIntent p1, p2, p3, p4;
            // From API 26, the service must be started as a foreground service, because a
            // background app cannot start it with a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {p1 = PendingIntent.getForegroundService(this, 2, ii1, pendingIntentFlags); p2 = PendingIntent.getForegroundService(this, 3, ii2, pendingIntentFlags); p3 = PendingIntent.getForegroundService(this, 4, ii3, pendingIntentFlags); p4 = PendingIntent.getForegroundService(this, 5, ii4, pendingIntentFlags);}
            else {p1 = PendingIntent.getService(this, 2, ii1, pendingIntentFlags); p2 = PendingIntent.getService(this, 3, ii2, pendingIntentFlags); p3 = PendingIntent.getService(this, 4, ii3, pendingIntentFlags); p4 = PendingIntent.getService(this, 5, ii4, pendingIntentFlags);}
            notifyRemoteViews.setOnClickPendingIntent(R.id.notifyprev, p1);
            notifyRemoteViews.setOnClickPendingIntent(R.id.notifypause, p2);
            notifyRemoteViews.setOnClickPendingIntent(R.id.notifynext, p3);
            notifyRemoteViews.setOnClickPendingIntent(R.id.notifyclose, p4);
            notifyRemoteViews.setTextViewText(R.id.notifytv1, getTitle());
            notifyRemoteViews.setTextViewText(R.id.notifytv2, getArtist());

            Bitmap bm = null;
            try
            {
                // Album art is looked up by album id. A missing or unreadable image throws, and
                // the layout shows the bundled default art.
                Uri cUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), getAlbumArtId());
                InputStream is = getContentResolver().openInputStream(cUri);
                bm = BitmapFactory.decodeStream(is, null, null);
                is.close();
                notifyRemoteViews.setImageViewBitmap(R.id.notifyimg, bm);
            }
            catch (Exception e) {notifyRemoteViews.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);}
            if (px) notifyRemoteViews.setImageViewResource(R.id.notifypause, R.drawable.z_abs_pause_selector); else notifyRemoteViews.setImageViewResource(R.id.notifypause, R.drawable.z_abs_play_selector);

            // When fixNotifyIssue is false, a system MediaStyle notification tied to the session
            // is built. Otherwise the custom RemoteViews layout becomes the notification's
            // content.
            if (!fixNotifyIssue)
            {
                notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setShowWhen(false);
                // Compact view positions 0, 1 and 2 refer to the three actions added below, in
                // order: previous, play/pause and next.
                notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
                notificationBuilder.setColor(getResources().getColor(R.color.colorAccent));
                notificationBuilder.setLargeIcon(bm == null ? BitmapFactory.decodeResource(getResources(), R.drawable.notify_albumart) : bm);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_headset);
                notificationBuilder.setContentIntent(p);
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                notificationBuilder.setContentText(getArtist());
                notificationBuilder.setContentTitle(getTitle());
                notificationBuilder.setChannelId("PowerAudioNewMusicNotifyID");
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationBuilder.addAction(R.drawable.notify_prev, "previous", p1);
                notificationBuilder.addAction(px ? R.drawable.notify_pause : R.drawable.notify_play, "play_pause", p2);
                notificationBuilder.addAction(R.drawable.notify_next, "next", p3);
                notification = notificationBuilder.build();
            }
            else
            {
                notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setContentIntent(p);
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                notificationBuilder.setContent(notifyRemoteViews);
                notificationBuilder.setChannelId("PowerAudioNewMusicNotifyID");
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notification = notificationBuilder.build();
            }
            // Called on every update, which keeps the service in the foreground even while paused.
            startForeground(7066, notification);
        }
        catch (Exception ignored) {}
    }

    /**
     * Pushes title, artist, art and play state to every instance of the widget provider, with taps
     * wired back to this service or to the main activity.
     */
    public void updateWidget(boolean px)
    {
        try
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            widgetRemoteViews = new RemoteViews(getPackageName(), R.layout.layout_widget_1);
            ComponentName compName = new ComponentName(this, Widget1.class);
            widgetRemoteViews.setTextViewText(R.id.widtxt1, getTitle());
            widgetRemoteViews.setTextViewText(R.id.widtxt2, getArtist());
            try
            {
                Uri cUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), getAlbumArtId());
                InputStream is = getContentResolver().openInputStream(cUri);
                Bitmap bm = BitmapFactory.decodeStream(is, null, null);
                is.close();
                widgetRemoteViews.setImageViewBitmap(R.id.widimg1, bm);
            }
            catch (Exception e) {widgetRemoteViews.setImageViewResource(R.id.widimg1, R.drawable.notify_albumart_big);}
            if (px) widgetRemoteViews.setImageViewResource(R.id.widpause, R.drawable.z_abs_pause_selector); else widgetRemoteViews.setImageViewResource(R.id.widpause, R.drawable.z_abs_play_selector);

            Intent i = (new Intent(this, ActivityMain.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.setAction(Intent.ACTION_MAIN);i.addCategory(Intent.CATEGORY_LAUNCHER); i.putExtra("intent", "start_from_widget");
            PendingIntent wMain = PendingIntent.getActivity(this, 100, i, pendingIntentFlags);

            Intent i1 = new Intent(this, MainService.class).putExtra("widget_prev", true);
            Intent i2 = new Intent(this, MainService.class).putExtra("widget_pause", true);
            Intent i3 = new Intent(this, MainService.class).putExtra("widget_next", true);
            PendingIntent pi1, pi2, pi3;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {pi1 = PendingIntent.getForegroundService(this, 101, i1, pendingIntentFlags); pi2 = PendingIntent.getForegroundService(this, 102, i2, pendingIntentFlags); pi3 = PendingIntent.getForegroundService(this, 103, i3, pendingIntentFlags);}
            else {pi1 = PendingIntent.getService(this, 101, i1, pendingIntentFlags); pi2 = PendingIntent.getService(this, 102, i2, pendingIntentFlags); pi3 = PendingIntent.getService(this, 103, i3, pendingIntentFlags);}

            widgetRemoteViews.setOnClickPendingIntent(R.id.widget1root, wMain);
            widgetRemoteViews.setOnClickPendingIntent(R.id.widprev, pi1);
            widgetRemoteViews.setOnClickPendingIntent(R.id.widpause, pi2);
            widgetRemoteViews.setOnClickPendingIntent(R.id.widnext, pi3);
            // Updating by component name replaces the views of all placed instances at once.
            appWidgetManager.updateAppWidget(compName, widgetRemoteViews);
        }
        catch (Exception ignored) {}
    }

    /**
     * Publishes the playing or paused state and the current position at normal speed, plus
     * metadata from the current song, then activates the session so media buttons reach the
     * callback.
     */
    public void updateMediaSession(boolean px)
    {
        try
        {
            playbackStateBuilder = new PlaybackStateCompat.Builder();
            // Both include stop, skip, seek and play/pause; playing adds pause, paused adds play
            final long actions = px ? 3891L : 3893L;
            playbackStateBuilder.setActions(actions);
            playbackStateBuilder.setState(px ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, getPlaybackPosition(), 1.0f);
            mediaPlaybackState = playbackStateBuilder.build();
            mediaSession.setPlaybackState(mediaPlaybackState);

            metadataBuilder = new MediaMetadataCompat.Builder();
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbum());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtist());
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration());
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), getAlbumArtId());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getTitle());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, getArtist());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, uri.toString());
            try
            {
                Uri cUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), getAlbumArtId());
                InputStream is = getContentResolver().openInputStream(cUri);
                Bitmap bm = BitmapFactory.decodeStream(is, null, null);
                is.close();
                // decodeStream returns null instead of throwing for unreadable data, so null is
                // replaced with the bundled large art.
                if (bm == null) bm = BitmapFactory.decodeResource(getResources(), R.drawable.notify_albumart_big);

                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bm);
            }
            catch (Exception ignored) {}
            mediaMetadata = metadataBuilder.build();
            mediaSession.setMetadata(mediaMetadata);
            // An active session is what lets Android send hardware media button events to the
            // callback set in onCreate.
            mediaSession.setActive(true);
        } catch (Exception ignored) {}
    }

    /**
     * Any earlier request is abandoned first. On the very first call there is none, and the
     * resulting exception is ignored. The flag is only set true when focus is granted, and stays
     * unchanged on denial.
     */
    public void requestAudioFocus()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioManager.abandonAudioFocusRequest(audioFocusRequest);
            else audioManager.abandonAudioFocus(this);
        } catch (Exception e) {}
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // From API 26, focus is requested with an AudioFocusRequest object, which must be
                // kept so it can be abandoned later.
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(MainService.this)
                        .build();
                if (audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) audioFocusGranted = true;
            }
            else if (audioManager.requestAudioFocus(MainService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) audioFocusGranted = true;
        } catch (Exception ignored) {}
    }

    /**
     * Releasing before acquiring restarts the timeout on every play or resume. Because the lock is
     * not reference counted, one release in pause clears it.
     */
    public void acquireWakeLock()
    {
        // Wake lock times out after 30 minutes
        try {if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); wakeLock.acquire(1800000L);}catch (Exception ignored) {}
    }

    /**
     * Shuffle mode, mode 3, walks queueIds, and every other mode walks unshuffledQueueIds. For
     * example, with [5, 9, 12]: current 9 gives 12, and current 12 gives 5 in mode 1, otherwise a
     * toast. A current id missing from the list gives index -1, so the first entry plays.
     */
    public void playNextSong()
    {
        try
        {
            long d;
            if (repeatMode == 3)
            {
                int x = queueIds.indexOf(currentSongId);
                if (x == queueIds.size()-1)
                {
                    // Inside this branch repeatMode is 3, so reaching the end of the shuffled
                    // order leads to the toast.
                    if (repeatMode == 1) d = queueIds.get(0); else {showToast(getString(R.string.this_is_the_last_song_in_queue)); return;}
                }
                else d = queueIds.get(x+1);
            }
            else
            {
                int y = unshuffledQueueIds.indexOf(currentSongId);
                if (y == unshuffledQueueIds.size()-1)
                {
                    if (repeatMode == 1) d = unshuffledQueueIds.get(0); else {showToast(getString(R.string.this_is_the_last_song_in_queue)); return;}
                }
                else d = unshuffledQueueIds.get(y+1);
            }
            // Plays directly instead of through requestPlaySong, because this runs inside the
            // service from a command or callback.
            playSong(d);
        }
        catch (Exception ignored) {}
    }

    /**
     * At the first entry, a toast is shown instead of wrapping. An id not found gives index -1 and
     * plays entry 0. For example, with [5, 9, 12] and current 12, song 9 plays.
     */
    public void playPreviousSong()
    {
        try
        {
            long d;
            if (repeatMode == 3)
            {
                int x = queueIds.indexOf(currentSongId);
                if (x == 0)
                {
                    showToast(getString(R.string.this_is_the_first_song_in_queue)); return;
                }
                else if (x > 0) d = queueIds.get(x - 1);
                else d = queueIds.get(0);
            }
            else
            {
                int y = unshuffledQueueIds.indexOf(currentSongId);
                if (y == 0)
                {
                    showToast(getString(R.string.this_is_the_first_song_in_queue)); return;
                }
                else if (y > 0) d = unshuffledQueueIds.get(y - 1);
                else d = unshuffledQueueIds.get(0);
            }
            playSong(d);
        }
        catch (Exception ignored) {}
    }

    /**
     * Uses the same choice as playNextSong but returns -1 instead of showing a toast, so
     * onCompletion can decide what to do.
     */
    public long getNextSongId()
    {
        long r = -1;
        try
        {
            if (repeatMode == 3)
            {
                int x = queueIds.indexOf(currentSongId);
                if (x == queueIds.size()-1) r = (repeatMode == 1) ? queueIds.get(0) : -1; else r = queueIds.get(x+1);
            }
            else
            {
                int y = unshuffledQueueIds.indexOf(currentSongId);
                if (y == unshuffledQueueIds.size()-1) r = (repeatMode == 1) ? unshuffledQueueIds.get(0) : -1; else r = unshuffledQueueIds.get(y+1);
            }
        }catch (Exception ignored) {}
        return r;
    }

    /**
     * Fisher–Yates shuffle: for each i from the end, swap it with a random j in 0..i. The current
     * song is then swapped to index 0. For example, [a, b, c, d] with current c may shuffle to [d,
     * c, a, b] and end as [c, d, a, b].
     */
    public void shuffleQueue()
    {
        try
        {
            Random r = new Random();
            for (int i=queueIds.size()-1; i>0; i--)
            {
                int j = r.nextInt(i+1);
                long temp = queueIds.get(j);
                queueIds.set(j, queueIds.get(i));
                queueIds.set(i, temp);
            }
            int ci = getQueueIndex();
            // If the current song is not in the queue, the index is -1 and this get throws. The
            // queue stays shuffled, without the swap.
            long c = queueIds.get(0);
            queueIds.set(0, queueIds.get(ci));
            queueIds.set(ci, c);
        }catch (Exception ignored) {}
    }

    /**
     * Cancelling the previous toast keeps rapid messages from queuing up one after another.
     */
    public void showToast(String text) {try{if (toast != null) toast.cancel(); toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT); toast.show();}catch (Exception ignored) {}}
    /**
     * An unchanged value does nothing. Turning shuffle off leaves queueIds in its shuffled order,
     * but playback then follows unshuffledQueueIds.
     */
    public void setShuffle(boolean b) {try{if (shuffleEnabled == b) return; shuffleEnabled = b; if (shuffleEnabled) shuffleQueue();}catch (Exception ignored) {}}
    /**
     * These lookups search allSongs. When the current song is missing, the null result throws and
     * the catch returns -1 or an empty string.
     */
    public long getAlbumArtId() {try{return findSongById(currentSongId).getAlbumId();}catch (Exception e) {return -1;}}
    public String getTitle() {try{return findSongById(currentSongId).getTitle();}catch (Exception e) {return "";}}
    public String getAlbum() {try{return findSongById(currentSongId).getAlbum();}catch (Exception e) {return "";}}
    public String getArtist() {try{return findSongById(currentSongId).getArtist();}catch (Exception e) {return "";}}
    public long getDuration() {try{return findSongById(currentSongId).getDuration();}catch (Exception e) {return -1;}}
    /**
     * Songs from the filtered list whose album and artist both match, ignoring case, sorted by
     * title. With "track_number", a second sort by track follows. Java's sort is stable, so equal
     * track numbers keep title order.
     */
    public ArrayList<Song> getAlbumSongs(String albumName, String artistName) {try{ArrayList<Song> s = new ArrayList<>(); for (int i=0; i<queueSongsFiltered.size(); i++) {if (queueSongsFiltered.get(i).getAlbum().equalsIgnoreCase(albumName) && queueSongsFiltered.get(i).getArtist().equalsIgnoreCase(artistName)) s.add(queueSongsFiltered.get(i));}
        String sortOrder = albumTrackSortOrder;
        Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2) {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
            if (sortOrder.equalsIgnoreCase("track_number")) Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getTrack() - b.getTrack();
                }
            });
            return s;
        }catch (Exception e) {return null;}}
    /**
     * Filtered songs whose artist matches, ignoring case, sorted by title first. Then "date" sorts
     * newest first and "album" sorts by album name, with ties keeping title order.
     */
    public ArrayList<Song> getArtistSongs(String artistName) {try{ArrayList<Song> s = new ArrayList<>(); for (int i=0; i<queueSongsFiltered.size(); i++) {if (queueSongsFiltered.get(i).getArtist().equalsIgnoreCase(artistName)) s.add(queueSongsFiltered.get(i));}
            String sortOrder = artistSongSortOrder;
            Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2) {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
            if (sortOrder.equalsIgnoreCase("date")) Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return (int)(b.getDateAdded() - a.getDateAdded());
                }
            });
            else if (sortOrder.equalsIgnoreCase("album")) Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                }
            });
            return s;
        }catch (Exception e) {return null;}}
    /**
     * Copies the genre's list so sorting does not reorder the stored group. An unknown genre name
     * makes getGenre return null, and the method returns null.
     */
    public ArrayList<Song> getGenreSongs(String genreName) {try{Playlist g = getGenre(genreName); ArrayList<Song> s = new ArrayList<>(); s.addAll(g.getSongs());
            String sortOrder = genreSongSortOrder;
            Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2) {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
            if (sortOrder.equalsIgnoreCase("date")) Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return (int)(b.getDateAdded() - a.getDateAdded());
                }
            });
            else if (sortOrder.equalsIgnoreCase("album")) Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                }
            });
            else if (sortOrder.equalsIgnoreCase("artist")) Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                }
            });
            return s;
        }catch (Exception e) {return null;}}
    /**
     * folderName must use getFolderPath's form, with no leading slash and no file name, to match.
     */
    public ArrayList<Song> getFolderSongs(String folderName) {try{ArrayList<Song> s = new ArrayList<>(); for (int i=0; i<queueSongsFiltered.size(); i++) {if (getFolderPath(queueSongsFiltered.get(i).getPath()).equalsIgnoreCase(folderName)) s.add(queueSongsFiltered.get(i));}
            String sortOrder = folderSongSortOrder;
            Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2) {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
            if (sortOrder.equalsIgnoreCase("date")) Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return (int)(b.getDateAdded() - a.getDateAdded());
                }
            });
            else if (sortOrder.equalsIgnoreCase("album")) Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                }
            });
            else if (sortOrder.equalsIgnoreCase("artist")) Collections.sort(s, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    Song a = (Song)obj1;
                    Song b = (Song)obj2;
                    return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                }
            });
            return s;
        }catch (Exception e) {return null;}}
    /**
     * Each file in the playlists directory is one playlist, holding one id per line. Ids not found
     * in allSongs are left out of the Song list. A line that does not parse ends loading, and the
     * playlists read so far remain.
     */
    public void loadPlaylists()
    {
        try
        {
            playlists = new ArrayList();
            File d = new File(playlistsDir);
            File[] list = d.listFiles();
            for (int i=0; i<list.length; i++)
            {
                ArrayList<Long> ids = new ArrayList<>();
                ArrayList<Song> thisSongs = new ArrayList<>();
                Scanner s = new Scanner(list[i]);
                while (s.hasNextLine()) {ids.add(Long.parseLong(s.nextLine()));}
                s.close();
                for (int i2=0; i2<ids.size(); i2++) if (findSongById(ids.get(i2)) != null) thisSongs.add(findSongById(ids.get(i2)));
                SongGroup sg = new SongGroup(list[i].getName(), list[i].getAbsolutePath(), thisSongs);
                playlists.add(sg);
            }
            // Playlists are sorted by name upper-cased, so their order ignores case.
            Collections.sort(playlists, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2)
                {
                    SongGroup a = (SongGroup)obj1;
                    SongGroup b = (SongGroup)obj2;
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Matches pName against each group's getPath, ignoring case. Returns null when nothing matches
     * or the list is null.
     */
    public SongGroup getPlaylist(String pName)
    {
        try {for (int i=0; i<playlists.size(); i++) {if (pName.equalsIgnoreCase(playlists.get(i).getPath())) return playlists.get(i);}}catch (Exception ignored) {}
        return null;
    }

    public ArrayList<Song> getPlaylistSongs(String playlistName)
    {
        try
        {
            ArrayList<Song> s = new ArrayList<>();
            // A playlist that is not found makes getPlaylist return null, so this throws and the
            // method returns null.
            s.addAll(getPlaylist(playlistName).getSongs());
            return s;
        }catch (Exception e) {return null;}
    }

    public void deletePlaylist(String playlistName)
    {
        try
        {
            // Deletes the file at the group's getName location, then reloads so the list matches
            // the directory.
            String n = getPlaylist(playlistName).getName();
            new File(n).delete();
            loadPlaylists();
        } catch (Exception ignored) {}
    }

    /**
     * Removes and then inserts, so `to` is an index into the shortened list. For example, moving 0
     * to 2 in [a, b, c, d] gives [b, c, a, d].
     */
    public void movePlaylistItem(String playlistName, int from, int to)
    {
        try
        {
            SongGroup sg = getPlaylist(playlistName);
            ArrayList<Long> s = sg.getSongIds();
            long ix = s.get(from);
            s.remove(from);
            s.add(to, ix);
            new File(sg.getName()).delete();
            FileWriter f = new FileWriter(sg.getName());
            String n = System.getProperty("line.separator");
            for (int i=0; i<s.size(); i++) f.write(Long.toString(s.get(i)) + n);
            f.close();
            loadPlaylists();
        } catch (Exception ignored) {}
    }

    public void createPlaylist(String n)
    {
        try
        {
            if (getPlaylist(n.trim()) != null)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show(); return;
            }
            // The new playlist is an empty file named by the trimmed name. loadPlaylists picks it
            // up as a playlist with no songs.
            new File(playlistsDir + "/" + n.trim()).createNewFile();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();
            loadPlaylists();
        } catch (Exception ignored) {}
    }

    public void removeFromPlaylist(String playlistName, long song)
    {
        try
        {
            SongGroup sg = getPlaylist(playlistName);
            ArrayList<Long> s = sg.getSongIds();
            // A song that is not in the playlist returns with no write and no toast.
            if (!s.contains(song)) return;
            s.remove(Long.valueOf(song));
            new File(sg.getName()).delete();
            FileWriter f = new FileWriter(sg.getName());
            String n = System.getProperty("line.separator");
            for (int i=0; i<s.size(); i++) f.write(Long.toString(s.get(i)) + n);
            f.close();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.removed_from_playlist), Toast.LENGTH_SHORT).show();
            loadPlaylists();
        } catch (Exception ignored) {}
    }

    public void removeAllFromPlaylist(String playlistName, ArrayList<Long> ids)
    {
        try
        {
            SongGroup sg = getPlaylist(playlistName);
            ArrayList<Long> s = sg.getSongIds();
            // Each element is a Long, so removal is by value. Ids not present are ignored.
            for (int k=0; k<ids.size(); k++) s.remove(ids.get(k));
            new File(sg.getName()).delete();
            FileWriter f = new FileWriter(sg.getName());
            String n = System.getProperty("line.separator");
            for (int i=0; i<s.size(); i++) f.write(Long.toString(s.get(i)) + n);
            f.close();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.removed_from_playlist), Toast.LENGTH_SHORT).show();
            loadPlaylists();
        } catch (Exception ignored) {}
    }

    public void addToPlaylist(String playlistName, long song)
    {
        try
        {
            SongGroup sg = getPlaylist(playlistName);
            ArrayList<Long> s = sg.getSongIds();
            // A song already in the playlist shows the success toast without writing again.
            if (s.contains(song)) {Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show(); return;}
            s.add(song);
            new File(sg.getName()).delete();
            FileWriter f = new FileWriter(sg.getName());
            String n = System.getProperty("line.separator");
            for (int i=0; i<s.size(); i++) f.write(Long.toString(s.get(i)) + n);
            f.close();
            Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
            loadPlaylists();
        } catch (Exception ignored) {}
    }

    public void addAllToPlaylist(String playlistName, ArrayList<Long> song)
    {
        try
        {
            SongGroup sg = getPlaylist(playlistName);
            ArrayList<Long> s = sg.getSongIds();
            // Only new ids are appended, so duplicates in the argument or the playlist are not
            // added twice.
            for (int k=0; k<song.size(); k++) {if (!s.contains(song.get(k))) s.add(song.get(k));}
            new File(sg.getName()).delete();
            FileWriter f = new FileWriter(sg.getName());
            String n = System.getProperty("line.separator");
            for (int i=0; i<s.size(); i++) f.write(Long.toString(s.get(i)) + n);
            f.close();
            Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
            loadPlaylists();
        } catch (Exception ignored) {}
    }

    public void renamePlaylist(String playlistName, String playlistNewName)
    {
        try
        {
            SongGroup sg = getPlaylist(playlistName);
            String n = sg.getName();
            // The new name is used as given, without trimming, and the rename result is not
            // checked.
            new File(n).renameTo(new File(playlistsDir+"/"+playlistNewName));
            loadPlaylists();
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds favoriteIds from the file, creating an empty file when none exists. A bad line
     * stops reading, and the earlier ids remain.
     */
    public void loadFavorites()
    {
        try
        {
            favoriteIds = new ArrayList<>();
            File d = new File(favoritesFile);
            if (d.exists())
            {
                Scanner s = new Scanner(d);
                while (s.hasNextLine()) favoriteIds.add(Long.parseLong(s.nextLine()));
                s.close();
            }
            else d.createNewFile();
        } catch (Exception ignored) {}
    }

    /**
     * Uses the same remove-then-insert shuffle as movePlaylistItem. The file is rewritten and then
     * read back.
     */
    public void moveFavorite(int from, int to)
    {
        try
        {
            long ix = favoriteIds.get(from);
            favoriteIds.remove(from);
            favoriteIds.add(to, ix);
            new File(favoritesFile).delete();
            FileWriter f = new FileWriter(favoritesFile);
            String n = System.getProperty("line.separator");
            for (int i=0; i<favoriteIds.size(); i++) f.write(Long.toString(favoriteIds.get(i)) + n);
            f.close();
            loadFavorites();
        } catch (Exception ignored) {}
    }

    /**
     * Returns fresh primitive arrays, so callers can change them without touching the queues.
     * Returns null if the list is null.
     */
    public long[] getQueueIds() {try{long[] a = new long[queueIds.size()]; for (int i=0; i<queueIds.size(); i++) a[i] = queueIds.get(i); return a;}catch (Exception e) {return null;}}
    public long[] getUnshuffledQueueIds() {try{long[] a = new long[unshuffledQueueIds.size()]; for (int i=0; i<unshuffledQueueIds.size(); i++) a[i] = unshuffledQueueIds.get(i); return a;}catch (Exception e) {return null;}}

    public long[] getSongIds(ArrayList<Song> s) {try{long[] a = new long[s.size()]; for (int i=0; i<s.size(); i++) a[i] = s.get(i).getId(); return a;}catch (Exception e) {return null;}}

    /**
     * Keeps the text from index 1 up to the last slash, dropping the leading character and the
     * file name. For example, "/storage/Music/a.mp3" gives "storage/Music". Paths with no later
     * slash throw and give "".
     */
    public String getFolderPath(String s) {try{String p = s.substring(1, s.lastIndexOf("/")); return p;}catch (Exception e) {return "";}}
    /**
     * The ids are removed from both orders first, so none appear twice. The current song's index
     * is then read again after the removal. The block goes in, in order, right after the current
     * song in each list. A current song that is not queued gives index -1, so the block goes at
     * the front.
     */
    public void addToQueueNext(long[] ls)
    {
        try
        {
            for (int i=0; i<ls.length; i++) removeFromQueues(ls[i]);
            int ix = getQueueIndex();
            int ux = getUnshuffledQueueIndex();
            for (int i=0; i<ls.length; i++) queueIds.add(ix+1+i, ls[i]);
            for (int i=0; i<ls.length; i++) unshuffledQueueIds.add(ux+1+i, ls[i]);
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_next), Toast.LENGTH_SHORT).show();
        }catch (Exception ignored) {}
    }
    /**
     * Removing first turns re-adding a queued song into a move to the end, instead of a duplicate
     * entry.
     */
    public void addToQueueLast(long[] ls)
    {
        try
        {
            for (int i=0; i<ls.length; i++) removeFromQueues(ls[i]);
            for (int i=0; i<ls.length; i++) queueIds.add(ls[i]);
            for (int i=0; i<ls.length; i++) unshuffledQueueIds.add(ls[i]);
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_last), Toast.LENGTH_SHORT).show();
        }catch (Exception ignored) {}
    }

    public void enqueueNext(long ls)
    {
        try
        {
            removeFromQueues(ls);
            // Each index is read after the removal, so the song lands right after the current one
            // even if it was queued earlier.
            queueIds.add(getQueueIndex()+1, ls);
            unshuffledQueueIds.add(getUnshuffledQueueIndex()+1, ls);
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_next), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
    }

    public void enqueueLast(long ls)
    {
        try
        {
            removeFromQueues(ls);
            queueIds.add(ls);
            unshuffledQueueIds.add(ls);
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_last), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
    }

    /**
     * Unlike getAlbumSongs, this searches allSongs, so ignored and short tracks are included. It
     * is not sorted, and it has no catch.
     */
    public ArrayList<Song> getAllAlbumSongs(String albumName, String artistName)
    {
        ArrayList<Song> s = new ArrayList<>();
        for (int i=0; i<allSongs.size(); i++)
        {
            if (allSongs.get(i).getAlbum().equalsIgnoreCase(albumName) && allSongs.get(i).getArtist().equalsIgnoreCase(artistName)) s.add(allSongs.get(i));
        }
        return s;
    }

    public ArrayList<Long> getSongIdList(ArrayList<Song> s)
    {
        try
        {
            ArrayList<Long> a = new ArrayList<>();
            for (int i=0; i<s.size(); i++) a.add(s.get(i).getId());
            return a;
        }catch (Exception e) {return null;}
    }

    public boolean isPlaying() {if (mediaPlayer != null) return mediaPlayer.isPlaying(); return false;}
    /**
     * Genre names are matched ignoring case. Null is returned when no genre matches or the list is
     * not built yet.
     */
    public Playlist getGenre(String gName) {try{for (int i=0; i<genres.size(); i++) {if (gName.equalsIgnoreCase(genres.get(i).getName())) return genres.get(i);}}catch (Exception ignored) {} return null;}

    /**
     * Returns the first genre that holds the song, or an empty string when none does.
     */
    public String getGenreName(long songId)
    {
        try
        {
            for (int i=0; i<genres.size(); i++) {if (genres.get(i).hasSong(songId)) return genres.get(i).getName();}
            return "";
        } catch (Exception e) {return "";}
    }

    /**
     * Linear scan of the whole library, ignoring the filter. Most current-song lookups use this
     * one.
     */
    public Song findSongById(long songId) {try{for (int i=0; i<allSongs.size(); i++) {if (allSongs.get(i).getId() == songId) return allSongs.get(i);}}catch (Exception ignored) {} return null;}
    /**
     * Searches only the filtered list, so ignored and short tracks return null.
     */
    public Song findSong(long songId) {try{for (int i=0; i<queueSongsFiltered.size(); i++) {if (queueSongsFiltered.get(i).getId() == songId) return queueSongsFiltered.get(i);}}catch (Exception ignored) {} return null;}

    String wakeLockTag = "PowerAudioNewMusic";
    HeadphonesReceiver headsetReceiver; IntentFilter headsetIntentFilter;
    SharedPreferences prefs; SharedPreferences.Editor editor;
    /**
     * Set when a focus loss or an incoming call pauses playback. Read by AUDIOFOCUS_GAIN to decide
     * whether to resume.
     */
    PhoneStateListener phoneStateListener; TelephonyManager telephonyManager; AudioManager audioManager; boolean pausedByFocus = false;
    /**
     * Boxed Boolean, compared with ! in playSong and resume. It starts false and is set true only
     * when a focus request is granted.
     */
    Boolean audioFocusGranted = false; AudioFocusRequest audioFocusRequest;
    Notification notification; RemoteViews notifyRemoteViews; RemoteViews widgetRemoteViews;
    NotificationCompat.Builder notificationBuilder; NotificationChannel notificationChannel; NotificationManager notificationManager;
    PowerManager.WakeLock wakeLock; MediaSessionCompat mediaSession; MediaMetadataCompat mediaMetadata; PlaybackStateCompat mediaPlaybackState;
    MediaMetadataCompat.Builder metadataBuilder; PlaybackStateCompat.Builder playbackStateBuilder;
    MediaPlayer mediaPlayer; int audioSessionId = 0; boolean queueSelected = false; boolean queueModified = false; CountDownTimer sleepTimer; long sleepTimerRemaining = 0;
    ArrayList<Long> queueSongIdsBackup;
    ArrayList<SongGroup> playlists; ArrayList<Long> favoriteIds; ArrayList<Playlist> genres; ArrayList<String> ignoredFolders;
    /**
     * repeatMode takes 0 to 3: stop at the end, wrap, repeat one, or shuffle. shuffleEnabled
     * follows mode 3 through setRepeatMode.
     */
    boolean shuffleEnabled = false; int repeatMode = 0;
    int hideShortClipsSeconds = 60; boolean pauseOnHeadphones = true; boolean useEnglish = false; boolean fixNotifyIssue = false;
    /**
     * currentPosition is in milliseconds and only updated by pause, seek and onCompletion.
     * previousSongId is recorded by playSong and read nowhere in this class.
     */
    long currentSongId; int currentPosition; long previousSongId;
    /**
     * queueIds is the shuffled order and unshuffledQueueIds the original order. Both hold the same
     * ids, and the queue-editing methods change them together.
     */
    ArrayList<Long> queueIds; ArrayList<Long> unshuffledQueueIds; String queueTitle; String queueType;
    /**
     * allSongs holds every MediaStore track. queueSongsFiltered holds those outside ignored
     * folders and longer than the threshold. queueSongs holds the Songs resolved in setQueueSongs.
     */
    ArrayList<Song> allSongs; ArrayList<Song> queueSongsFiltered; ArrayList<Song> queueSongs;
    /**
     * bandLevels caches one level per band, in the units of getBandLevelRange. The cache is
     * updated by setPreset and setBandLevel and saved by savePreferences.
     */
    boolean eqEnabled = false; int presetCount = 0; String[] presetNames; int currentPreset = 0; int bandCount = 0; int[] bandCenterFreqs; short[] bandLevels; short[] bandLevelRange;
    boolean bassBoostEnabled = false; short bassBoostStrength = 0;
    boolean virtualizerEnabled = false; short virtualizerStrength = 0;

    String musicDir = ""; String playlistsDir = ""; String favoritesFile = ""; String ignoreFoldersFile = ""; String playingQueueFile = ""; String unshuffleQueueFile = "";
    String songSortOrder = "name"; String albumSortOrder = "name"; String albumTrackSortOrder = "name"; String artistSortOrder = "name"; String defaultSortOrder1 = "default";
    String genreSortOrder = "name"; String defaultSortOrder2 = "default"; String folderSortOrder = "name"; String folderSongSortOrder = "name"; String artistSongSortOrder = "name"; String genreSongSortOrder = "name";

    /**
     * pendingIntentFlags is set once in onCreate and used by every PendingIntent, so the
     * notification, widget and sleep timer intents share the same mutability flags.
     */
    int pendingIntentFlags; Equalizer equalizer; BassBoost bassBoost; Virtualizer virtualizer; Toast toast;
}

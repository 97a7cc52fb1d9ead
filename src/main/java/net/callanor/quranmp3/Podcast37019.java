/*
 * Lists a podcast's tracks in a RecyclerView and controls their playback through a bound audio
 * service, with downloads handled by a bound cache service. onStart binds both services and
 * registers four local broadcast receivers. onStop saves the playlist, cancels the cache sync
 * task, unbinds the services and unregisters the receivers. The playlist is built from resource
 * arrays in onCreate or arrives from the playlist manager service by broadcast; each arrival
 * replaces the `playlist` field and is pushed to the audio service and the adapter. Permission
 * steps for setting ringtones park their request in pendingRequestCode and pendingPosition until
 * the system answers.
 */
package net.callanor.quranmp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Passes itself to the track list adapter three times in refreshAdapter, so row taps reach
 * openEpisode and long-press menus reach populateTrackMenu; the view click handler serves the
 * player buttons.
 */
public class Podcast37019 extends AndromoActivity
        implements View.OnClickListener,
                PodcastTrackListAdapter.TrackItemListener,
                PodcastTrackListAdapter.TrackContextMenuListener,
                PlaybackEventSource.PlaybackStateListener,
                PlaybackEventSource.PlaybackPositionListener {

    /**
     * Keys in the activity's private preferences written by saveListState; restoreListPosition
     * reads PREF_LIST_INDEX back to scroll the list where the user left it.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Managed dialog ids. Showing DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog start the
     * metadata fetch, and the fetch's result is then shown under DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked ringtone request.
     */
    static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * populateTrackMenu adds the download and download-and-play entries only while this is true.
     */
    private static boolean downloadEnabled;
    /**
     * Static, so all instances share one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

    /**
     * Kept so onPrepareDialog can fill the track info layout each time the dialog is shown, and so
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog; saved in onSaveInstanceState and restored in onCreate
     * so an open dialog comes back intact after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; it stays non-null while the progress dialog runs and
     * is saved as a parcelable so a restored activity knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfoDialog once results arrive.
     */
    TrackInfoTaskBase trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's url with this to decide whether to fetch stream
     * metadata again; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Set in the service connection callbacks, so they stay null until binding completes;
     * onDestroy clears the audio service and onStop clears the cache service.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioCacheContract currentCacheItem;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    /**
     * Last text put in the title view, kept so onSaveInstanceState can store it and onCreate can
     * restore it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * A single toast is reused by setRepeatMode, so rapid mode changes replace the text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;
    private int positionSentinel = 0xDFFFFFFF;
    private int offsetSentinel = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Request to start the first track once both the service and the list are ready; it is cleared
     * after one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The Bound flags flip in the connection callbacks. The Requested flags are set before
     * bindService, so onStart does not bind twice while a connection is pending and onStop still
     * unbinds if the callback never arrived.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceRequested = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceRequested;
    /**
     * Gates for the ringtone, notification, alarm and share context actions; shareVisible decides
     * whether the toolbar share item stays in the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so null means not
     * registered.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on the thread that builds the activity; dialog work from the track info fetch is
     * posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreateOptionsMenu when the refresh action is kept; progressPending remembers a
     * spinner request made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * The latest cache sync task; onStop cancels it.
     */
    private Podcast37019.CacheUpdateTask cacheUpdateTask;
    /**
     * Stays -1 until onCreate resolves it; the share text falls back to the app name string it
     * points to.
     */
    int appNameResId = -1;
    /**
     * A ringtone request waiting on a permission: code 1 is ringtone, 2 notification, 3 alarm, and
     * -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track info dialog is up; it also zeroes the playlist load's max age in
     * onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the playlist manager service rather than straight from
     * resources; this drives the loading, saving and refresh paths.
     */
    private boolean playlistExpandable;
    private boolean refreshActionNeeded;

    /**
     * Each Blinker tick shows or hides the current-time view and then flips the flag, so the time
     * blinks at the Blinker's rate.
     */
    private boolean blinkVisible = false;
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Adopts or supplies the service's playlist once the audio service binds, then runs any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; its get() result is checked for null
            // before use further down.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            hasPlayerControls();

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();

                // If the service already holds a non-empty list with the same id, the activity
                // adopts the service's instance so both share current index and player state. A
                // non-empty list with another id is left alone. Only a missing or empty service
                // list is replaced with ours.
                if (current != null && current.size() != 0) {
                    if (playlist.hasSameId(current)) {
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();

                        PlaybackEventSource adapter = (PlaybackEventSource) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCacheEnabled());
                }

                isCacheEnabled();
                startCacheUpdate();

                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared so a later reconnect does not start playback again. With no playlist
                // yet, refreshAdapter handles autoplay when the list arrives.
                if (autoPlayTrack >= 0) {
                    playTrackWithTransferList(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackWithTransferList(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can recompute whether "go to current
            // track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Wires the cache service into the service, adapter and sync task when it binds, and unwires
     * it when it goes away.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Points the service at the shared cache file name and then hands it this activity's
            // own cache file name. The LOADED broadcast handler accepts either name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast37019_cache.dat");
            isCacheEnabled();

            // Caching is switched on in the audio service only when it is playing this activity's
            // list.
            if (audioService != null && playlist != null
                    && playlist.hasSameId(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // The adapter gets the service here and null on disconnect or in onStop, so it never
            // keeps a service the activity has let go.
            PlaybackEventSource adapter = (PlaybackEventSource) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            // Both the audio and cache connections start a sync, so whichever binds second runs it
            // with both services present.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            currentCacheItem = null;
            isCacheEnabled();

            PlaybackEventSource adapter = (PlaybackEventSource) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * While playing, reposts itself every 1000 ms to move the seek bar and time label. It stops
     * reposting once the service is not playing, and does nothing further without a seek bar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 has no real time, so the label shows 0:00 instead of
                    // formatting it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast37019.this.positionUpdater, 1000L);
                    }
                    return;
                }

                hasPlayerControls();
            }
        }
    };

    /**
     * Wraps a play intent in a service PendingIntent. Android treats pending intents with the same
     * action, component and request code as one and keeps the first one's extras, so callers pass
     * a fresh IdGenerator number to keep their track index.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
            Playlist playlist, int trackIndex, String foregroundTitle,
            int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, foregroundTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a list, and the manager's action prefix.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
            String foregroundTitle) {
        Intent intent = new Intent("net.callanor.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.callanor.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("net.callanor.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("net.callanor.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37019_PlaylistManager.actionPrefix());

        // A title is attached only when it is non-empty.
        if (foregroundTitle != null && !foregroundTitle.isEmpty()) {
            intent.putExtra("net.callanor.quranmp3.extra.TITLE", foregroundTitle);
        }

        // Nested PendingIntent built by the manager's newLoadIntent for the same JSON file that
        // loadPlaylist and savePlaylist use; it gets its own request code so it is not merged with
        // an earlier one.
        Intent serviceIntent = Podcast37019_PlaylistManager.newLoadIntent(context,
                "Podcast37019_playlist.json");
        intent.putExtra("net.callanor.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
                IdGenerator.next(), serviceIntent, 0));
        return intent;
    }

    /**
     * Builds share text of the form "Title (artist, album, date) url" and omits the parts that are
     * missing. For title "Ep 1" with artist "A", no album and a date, the text is "Ep 1 (A,
     * <formatted date>) url". With no title the url alone is used. The result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    Date parsed;

                    // With an artist, album and date follow after commas. With no artist, album
                    // leads, or date leads alone with no comma in front.
                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasDate) {
                            // The date string goes through DateParser and then
                            // DateUtils.formatDateTime, which formats it for the device locale.
                            parsed = DateParser.parse(date);
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            parsed = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
                        }
                    } else {
                        details = details + album;

                        if (hasDate) {
                            parsed = DateParser.parse(date);
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
                        }
                    }

                    title = details + ")";
                }

                // Title is non-empty on this path, so the url follows it after a space.
                text = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }

        // Empty text stays empty rather than becoming a bare "listening to" phrase, so callers can
        // substitute the app-name fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once storage write permission is
     * held. Without the permission it parks the request and asks the system, showing a rationale
     * dialog first when Android advises one; the grant comes back through
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons, so it switches on which
                        // button was pressed. OK requests the permission using the parked code,
                        // and anything else drops the parked request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast37019.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the rationale with back or an outside tap also drops the parked
                    // request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }

            // The ringtone code doubles as the permission request code, so
            // onRequestPermissionsResult can map the answer back to a ringtone type.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already held: dispatch right away and clear the parked request. Codes outside
        // 1–3 do nothing.
        switch (requestCode) {
        case 1:
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAgeMillis as an extra.
     * onCreate passes one day, or 0 while a track info dialog is being restored. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.callanor.quranmp3.Podcast37019.PlaylistManager.action.LOAD", null, this,
                Podcast37019_PlaylistManager.class);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37019_playlist.json");
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener handles both OK and Cancel; back or an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the in-flight task and item first, so the progress dialog's cancel handler and
     * onSaveInstanceState no longer see a fetch. It then posts the dialog swap to the handler, so
     * the UI work runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, and stores its name under
     * "REPEAT_MODE" in a shared preferences file. The menu items pass null, which skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("net.callanor.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With real metadata, the dialog title becomes the item title plus the stream's song title two
     * lines down, and a block lists status, listeners, peak, max and bitrate, one per line.
     * Metadata equal by reference to TrackMetadata.empty(), or null, gives the plain title and no
     * block. Artist, album and year are set empty, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;

        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The player controls are not part of this layout.
    private static boolean hasPlayerControls() {
        return false;
    }

    // Returns true if the html for this address was not already found to be bad.
    private boolean isNewBadHtml(String url) {
        // A null url returns false, so such a stream shows empty info instead of being fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the name under the cache service's directory. It is false without a service or with
     * a null or empty name. It touches the disk and is called from CacheUpdateTask's background
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormat.formatClock(millis);
    }

    /**
     * Parks the ringtone request and explains the need. OK opens the system write-settings screen
     * for this package; on return, onActivityResult resumes the request if access was granted, so
     * the parked values must survive until then.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:net.callanor.quranmp3"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * The view is looked up on first use; the cache is dropped in onStop and after starting
     * playback, so the next call finds the current view again.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Passes a newly loaded list to the service and keeps its place. If the service holds a list
     * with another id, the service is left untouched. If the id is the same but the lists differ,
     * the current index is taken from the old list, or found by searching the new list for the
     * service's current item and then its url, and set when valid. The player state is copied over
     * before the list is handed across.
     */
    private void updatePlaylistService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                if (!current.isSameAs(playlist)) {
                    if (!current.hasSameId(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // The now playing text is not shown in this layout.
    private static boolean hasNowPlayingView() {
        return false;
    }

    /**
     * Makes a row current and starts it. The item comes from the adapter, the list and caching go
     * to the service, and a play intent is sent with the index and, when the cache has a saved
     * position of 0 or more, a SEEK_TO resume point. Without a service or item only the index
     * changes.
     */
    private void playTrackWithTransferList(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaybackEventSource adapter = (PlaybackEventSource) recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.callanor.quranmp3.extra.TRACK_INDEX", position);

            if (cacheService != null) {
                int savedPosition = cacheService.getProgress(item.url);

                if (savedPosition >= 0) {
                    intent.putExtra("net.callanor.quranmp3.extra.SEEK_TO", savedPosition);
                }
            }

            // The play request starts the service and then binds if needed; Android keeps a
            // started service alive after its clients unbind.
            startService(intent);
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, that there is a playlist, that the item
     * exists, that it is not a live stream, and that the device is a phone when setting a
     * ringtone. Each failure ends with a long toast. On success the item, its folder and the type
     * go to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isPhoneDevice is true when no telephony manager is returned, so only devices
                    // reporting PHONE_TYPE_NONE are refused; notification and alarm sounds are
                    // still allowed on them.
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.callanor.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.callanor.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.callanor.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    // Cached playback state is always kept in this activity.
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Maps the three RingtoneManager types to labels. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * Repeat mode given to each playlist that arrives from the manager broadcasts.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean isAutoRefreshEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Hands the manager an empty playlist configured like the resource-built one (same id, manual
     * order, detail activity) through its static slot. It then asks the manager to expand it from
     * the resource arrays and save after expanding. The spinner stays until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.callanor.quranmp3.Podcast37019.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast37019_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast37019/podcast_playlist_2";
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "net.callanor.quranmp3.Podcast37019_Episode";
        Podcast37019_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37019_track_files);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37019_track_titles);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37019_track_descriptions);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37019_track_types);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37019_playlist.json");
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise feeds it the current list and cache service,
     * then restores the scroll position. Pending autoplay runs only when a service is present.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaybackEventSource(this, this, this, playlist, cacheService));
        } else {
            PlaybackEventSource adapter = (PlaybackEventSource) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());

                // Reads as stopped, or paused on another list, so playback already running or
                // paused on this list is not restarted. autoPlayTrack is consumed even when
                // nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackWithTransferList(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }

                boolean sameList = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackWithTransferList(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Supplies the shuffle mode given to each playlist built or received here; mode starts as
     * SEQUENTIAL, so that is the value returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the first completely visible row saved by saveListState, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Called from onPause and before a refresh; commit writes synchronously, so the values are on
     * disk before the activity moves on.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // screen, so the list restarts at row 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Lists are matched by id, not by instance, because the service may hold its own copy.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings such as the ringtone needs special access granted on
        // a system screen; earlier versions need nothing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * An AsyncTask runs once, so each call builds a new one; the field holds the latest for onStop
     * to cancel.
     */
    private void startCacheUpdate() {
        cacheUpdateTask = new CacheUpdateTask();

        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute(new Void[0]);
        }
    }

    private boolean isPhoneDevice() {
        // Counts as a phone unless the telephony manager reports PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress. If the menu is not built yet,
     * progressPending makes onCreateOptionsMenu start it, and the flag is saved across recreation
     * too.
     */
    private void showRefreshSpinner() {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not there yet; start when the menu is created.
            pending = true;
        }

        progressPending = pending;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * The list travels through the manager's static slot because only the file name goes in the
     * intent. Called from onStop for expandable lists and after each PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.callanor.quranmp3.Podcast37019.PlaylistManager.action.SAVE", null, this,
                Podcast37019_PlaylistManager.class);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37019_playlist.json");
        Podcast37019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode detail screen for a row, ignoring negative positions. Only the index goes
     * in the intent, so the list is placed in the manager's static slot first. The start is handed
     * to AdLoader.runAfterAd.
     */
    @Override
    public final void openEpisode(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(Podcast37019.this, Podcast37019_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37019_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.runAfterAd(this, new ActivityStarter(this, intent));
    }

    /**
     * Fills a row's long-press menu. The group id is the action code read by onContextItemSelected
     * and the item id is the row position. A remote item not yet downloaded gets download and
     * stream choices and pause, stop and rewind from the live service; any other item gets play,
     * pause and stop from the list's player state and delete when downloaded. Without a cache
     * service only share can appear.
     */
    @Override
    public final void populateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        boolean active;

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile()
                    && !cacheService.isDownloaded(item.url)) {
                boolean enabled;

                if (downloadEnabled) {
                    enabled = false;

                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(item.url);

                        // Download is offered only when the entry is not queued, downloading,
                        // downloaded or playing.
                        enabled = (state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING);
                    }

                    if (enabled) {
                        // While streaming, "download and play" is left out but a plain download is
                        // still offered.
                        if (cacheService.getStatus(item.url)
                                != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (cacheService != null
                        && cacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                enabled = false;

                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getStatus(item.url);

                    // Stream is offered unless the entry is already streaming, downloading,
                    // downloaded or playing.
                    enabled = (state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING);
                }

                if (enabled) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Active means the service holds this list and this row is its current track.
                active = (audioService != null && playlist.hasSameId(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position);

                if (active && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                if (active && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.url) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                active = (audioService != null && playlist.hasSameId(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position);

                AudioService.PlayerState state = playlist.playerState;

                // Play is offered for every row except the one that is active and playing.
                if (!active || state != AudioService.PlayerState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (active) {
                    if (state == AudioService.PlayerState.Playing
                            || state == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.url) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                if (item != null && cacheService.isDownloaded(item.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37019_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the system write-settings screen. If access is now granted and a request is
     * parked, setRingtoneWithPermission resumes it and may still ask for storage permission;
     * otherwise the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play pushes the list to the service and plays its current index, or index 0
     * without a list. Previous and next go to the service when it plays this list; otherwise they
     * move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("net.callanor.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();

            if (Playlist.ShuffleMode.SEQUENTIAL == mode) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

            // The repeat button starts from OFF, so a press sets ONE_TRACK and shows its toast.
            switch (mode) {
            case OFF:
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * The menu item id carries the row position and the group id carries the action, as set in
     * populateTrackMenu. Handled groups return true. Unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();

        if (position != -1) {
            int group = item.getGroupId();

            switch (group) {
            // Ringtone, notification and alarm all check write-settings access first and storage
            // permission second, and they share the parked-request fields.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Builds share text from describeItem, falls back to "listening to <app name>" when it
            // is empty, and sends it as plain text.
            case 4:
                if (shareEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            String text = describeItem(track);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        getString(appNameResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Queues a download with a pending play intent for this row, so the cache service
            // receives the autoplay request along with the url. With no bound cache service, the
            // same request goes as a DOWNLOAD intent to AudioCacheService.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null && track.isRemote()
                            && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        PendingIntent pendingIntent = buildPlayPendingIntent(
                                this, playlist, position,
                                track.title, requestCode);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.url, false,
                                        true, pendingIntent);
                            } else {
                                intent = new Intent("net.callanor.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", track.url);
                                intent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY", true);

                                intent.putExtra(
                                        "net.callanor.quranmp3.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with autoplay off; it falls back to a DOWNLOAD intent when the cache
            // service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null && track.isRemote()
                            && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.url, false);
                        } else {
                            intent = new Intent("net.callanor.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", track.url);
                            intent.putExtra(
                                    "net.callanor.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;

            // Stream and play take the same path, and the cache service decides whether playback
            // uses the download.
            case 14:
            case 15:
                playTrackWithTransferList(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the current track of the service's list.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean pauseCurrent = playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (pauseCurrent) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean stopCurrent = playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (stopCurrent) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // The current row is sought to zero and its saved position cleared. Any other row only
            // has its saved position cleared, so it starts from the beginning next time. The rows
            // are then redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;

                    if (playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);

                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        rewound = true;
                    } else if (null != cacheService) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, through a DELETE intent when the cache service is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.url);
                        } else {
                            intent = new Intent("net.callanor.quranmp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list view before anything can call refreshAdapter, then restores track info
     * state. It then starts loading the playlist, or builds it from resources, or rejoins a load
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37019_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceStrings.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        // A fetch in flight counts as getting track info even when the dialog was not showing yet.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Autoplay is read only on a fresh launch, so recreation by rotation does not restart
            // a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading: an expandable list is loaded from its saved file
        // and the refresh action is shown, while a fixed list is built straight from the resource
        // arrays and displayed. If a load is running, the result arrives by broadcast, so only the
        // flags are recomputed, and the spinner is shown if an expansion is under way.
        if (!Podcast37019_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Podcast37019_track_types,
                            R.array.Podcast37019_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast37019/podcast_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Podcast37019_track_files,
                        R.array.Podcast37019_track_titles,
                        R.array.Podcast37019_track_descriptions,
                        R.array.Podcast37019_track_types);
                resourceBuilder.sortOrder = Playlist.SortOrder.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "net.callanor.quranmp3.Podcast37019_Episode";
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            if (null == savedInstanceState) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Podcast37019_track_types,
                                R.array.Podcast37019_track_files);

                refreshActionNeeded = playlistExpandable;
            }

            if (Podcast37019_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService
                (Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it on each show,
     * and OK or cancel clear showingTrackInfo. Cancelling the progress dialog cancels the fetch
     * and removes the dialog, so the next show builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater
                    .inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog
                    .setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Share is kept only when shareVisible, and refresh only when refreshActionNeeded; a spinner
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, so a late result does not try to show a dialog on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * "Go to current track" opens the episode screen when the service plays this list, and
     * otherwise toasts; either way the item counts as handled. Refresh saves the list state before
     * expanding, so the scroll position survives the new list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = false;
        Intent intent;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());

                int trackIndex = playlist.getCurrentIndex();

                if (sameList && trackIndex != -1) {
                    intent = new Intent(this,
                            Podcast37019_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast37019_PlaylistManager.setCurrentPlaylist(playlist);
                    found = true;
                    startActivity(intent);
                }
            }

            if (!found) {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }

            found = true;
            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            found = true;
            break;

        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            found = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                found = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                found = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                found = true;
            }
            break;

        // Share text prefers the service's now-playing text, ignoring the no_track placeholder,
        // followed by the current url. Without an active track it describes the list's current
        // item, and with nothing at all it uses the app name.
        case R.id.share:
            String text = "";

            if (audioService != null && audioService.hasActiveTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.url;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                text = describeItem(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        getString(appNameResId));
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            found = true;
            break;

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            found = true;
            break;
        }

        return found || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll position, player state and current index each time the screen leaves
        // the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog or starts the info fetch each time a managed dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Artist, album, year, stream stats and description each show their heading, divider
            // and text only when the text is non-empty; the title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (tv != null) {
                    tv.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(
                        R.id.shoutcast_heading);

                line = trackInfoView.findViewById(
                        R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                head = trackInfoView.findViewById(
                        R.id.description_heading);

                line = trackInfoView.findViewById(
                        R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(
                        R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the restored
                            // offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_TRACK_INFO_PROGRESS:
            // Chooses the fetch by item type. A live stream uses StreamTrackInfoTask unless its
            // url matches lastBadHtml, in which case empty info is shown. An asset opens a file
            // descriptor for AssetTrackInfoTask. Anything else uses RemoteTrackInfoTask on the
            // url.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;

                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        trackInfoItem = item;

                        Podcast37019_StreamTrackInfoTaskListener listener =
                                new Podcast37019_StreamTrackInfoTaskListener(this, item);

                        StreamTrackInfoTask task =
                                new StreamTrackInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Podcast37019_RemoteTrackInfoTaskListener listener =
                            new Podcast37019_RemoteTrackInfoTaskListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task =
                                new AssetTrackInfoTask(listener);

                        trackInfoTask = task;

                        try {
                            String assetPath = item.url;
                            String folder = playlist.folder;

                            // A list folder prefixes the asset path: folder "audio" with url
                            // "ep1.mp3" opens "audio/ep1.mp3".
                            if (null != folder
                                    && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Podcast37019_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task =
                                new RemoteTrackInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // No recorded item: a handler message reports that nothing was selected.
                if (handler != null) {
                    handler.post(new Podcast37019_NoSelectedItem(this));
                }
            }
            break;
        }
    }

    /**
     * "Go to current track" is visible only when the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean enabled = false;

            if (playlist != null && audioService != null) {
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());

                int trackIndex = playlist.getCurrentIndex();

                if (sameList && trackIndex != -1) {
                    enabled = true;
                }
            }

            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the ringtone request codes back to RingtoneManager types; an empty or denied result
     * does nothing. The parked request is cleared on every path, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition,
                        RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable lists: an EXPANDED status expands again, a SAVED status reloads with a
     * one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast37019_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names must match the reads in onCreate. The scroll offset is read from the view only
     * while the dialog shows; otherwise the previous value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView
                    .findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the local receivers. Receivers are
     * registered only when their field is null, so another onStart without an onStop in between
     * does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences
                .getPlayMode(this);

        // The audio service is only bound here, not started; playback actions start it later.
        if (!audioServiceBound && !audioServiceRequested) {
            audioServiceRequested = true;

            Intent intent = new Intent("net.callanor.quranmp3.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection,
                    android.content.Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it outlives the binding. When it is
        // already bound, its cache files are selected again.
        if (!cacheServiceBound && !cacheServiceRequested) {
            cacheServiceRequested = true;

            Intent intent = new Intent("net.callanor.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(intent);

            bindService(intent, cacheServiceConnection,
                    android.content.Context.BIND_AUTO_CREATE
                    | android.content.Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Podcast37019_cache.dat");
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.callanor.quranmp3.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver,
                        filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.callanor.quranmp3.broadcast.STATE_CHANGED");

            filter.addAction("net.callanor.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.callanor.quranmp3.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.callanor.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
    }

    /**
     * Order matters. The playlist is saved unless a save is running and the sync is cancelled
     * before the services go. The adapter drops the cache service, which is then saved before
     * unbinding nulls it. Receivers are unregistered and cached views dropped last, and the
     * spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Podcast37019_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioServiceBound || audioServiceRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceRequested = false;
        }

        PlaybackEventSource adapter = (PlaybackEventSource)
                recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheService(null);
        }

        AudioCacheService.saveCache(this, cacheService);

        if (cacheServiceBound || cacheServiceRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // A color of -1 leaves the previous toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Redraws the rows on status changes and on a load of either cache file, restarting the sync
     * on load. It toasts a deleted-file notice only for urls in this list, and shows error
     * messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            if ("net.callanor.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.callanor.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.callanor.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri =
                        intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("net.callanor.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast37019.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("net.callanor.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("net.callanor.quranmp3.extra.FILENAME");

                if (filename != null
                        && (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast37019_cache.dat"))) {

                    startCacheUpdate();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.callanor.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.callanor.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("net.callanor.quranmp3.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37019.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this list. A state change redraws the rows,
     * a position change moves the seek bar when there is one, and an error message replaces the
     * track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.callanor.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.callanor.quranmp3.extra.STATE");
                intent.getIntExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.callanor.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "net.callanor.quranmp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(formatTime(progress));
                } else {
                    hasPlayerControls();
                }
            } else if ("net.callanor.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                hasNowPlayingView();
            } else if ("net.callanor.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.callanor.quranmp3.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("net.callanor.quranmp3.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings cache entries in line with files on disk and with the player, and returns whether
     * rows need redrawing.
     */
    final class CacheUpdateTask extends AsyncTask {
        public CacheUpdateTask() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean needsRefresh = false;
            // Read once: onStop and onDestroy clear the fields on the main thread while this loop
            // runs.
            AudioCacheService cacheService = Podcast37019.this.cacheService;
            AudioService audioService = Podcast37019.this.audioService;

            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();

                boolean networkAvailable = NetworkConnectivity.isAvailable();
                boolean playingThisList = false;
                AudioItem currentTrack;

                // With a player, each track's merged flag and downloaded state are checked against
                // its file. Queued remote items are downloaded when the network is up. PLAYING or
                // STREAMING entries that are not the current track become STOPPED, and the current
                // track takes STREAMING, PLAYING or PAUSED from the player.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    playingThisList = playlist.hasSameId(currentPlaylist);

                    if (playingThisList) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        // When another list is playing, isSameItem is checked against an empty
                        // item instead of the player's track.
                        currentTrack = AudioItem.empty();
                    }

                    int trackCount = playlist.size();
                    needsRefresh = false;

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(i);
                        boolean isCurrent;
                        String source;

                        if (track == null) {
                            continue;
                        }

                        source = track.url;

                        isCurrent = track.isSameItem(currentTrack);

                        if (cacheService.containsItem(source)) {
                            CacheItem item = cacheService.getItem(source);

                            // A merged entry whose file is gone, or whose storage is unavailable
                            // such as removed media, loses the flag. A DOWNLOADED entry becomes
                            // merged when its file exists and is reset to NONE when it does not.
                            if (item.merged) {
                                if (!(storageAvailable && cachedFileExists(item.fileName))) {
                                    cacheService.setMerged(source, false);
                                    needsRefresh = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && cachedFileExists(item.fileName)) {
                                    cacheService.setMerged(source, true);
                                } else {
                                    cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                }

                                needsRefresh = true;
                            }

                            CacheItem.CacheState state = item.state;

                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    cacheService.downloadFile(track.url, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && !(playingThisList && isCurrent)) {
                                cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }

                        if (playingThisList && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(
                                            source, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(
                                            source, CacheItem.CacheState.PLAYING);
                                }

                                needsRefresh = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(
                                        source, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run. Entries that are merged with
                    // their file present, or not downloaded, are skipped without asking for a
                    // redraw.
                    needsRefresh = false;
                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(i);
                        String source;

                        if (track == null) {
                            continue;
                        }

                        source = track.url;

                        if (cacheService.containsItem(source)) {
                            CacheItem item = cacheService.getItem(source);

                            if (item.merged) {
                                if (storageAvailable && cachedFileExists(item.fileName)) {
                                    continue;
                                }

                                cacheService.setMerged(source, false);
                            } else if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else if (storageAvailable && cachedFileExists(item.fileName)) {
                                cacheService.setMerged(source, true);
                            } else {
                                cacheService.setStatus(source, CacheItem.CacheState.NONE);
                            }
                            needsRefresh = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(needsRefresh);
        }

        /**
         * Runs on the main thread and redraws only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean needsRefresh = ((Boolean) result).booleanValue();

            if (!isCancelled() && needsRefresh) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Replaces the activity's list when the manager loads or expands one. It falls back to
     * expanding when nothing was saved, and stops the spinner on expansion or its failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The list is handed to the service when the service has no playlist yet, or when
                // its playlist has the same id as this one. No service, or a service that holds a
                // different playlist, makes this false.
                boolean handToService = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)));

                // handToService is computed before the field is replaced, so hasSameId compares
                // against the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes through the manager's static slot. It is passed to the
                // service with its position kept, shown by the adapter (which may autoplay), and
                // written back to the file.
                Playlist loaded = Podcast37019_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoRefreshEnabled();
                    hasPlayerControls();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if (
                    "net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is built again from the resources.
                expandPlaylist();
            } else if (
                    "net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean handToService = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast37019_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistService(playlist);
                    refreshAdapter();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops whether or not an expanded list arrived.
                hideRefreshSpinner();
            } else if (
                    "net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if (
                    "net.callanor.quranmp3.Podcast37019.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is parsed with enum valueOf, which throws
                // IllegalArgumentException for an unknown name; only ERROR_EXPANDING is acted on.
                action = intent.getStringExtra(
                        "net.callanor.quranmp3.PlaylistManager.extra.STATUS");

                if (action != null) {
                    switch (PlaylistStatus.valueOf(action)) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.callanor.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.callanor.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}

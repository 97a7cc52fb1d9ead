package net.callanor.quranmp3;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio521255 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackItemListener, TrackListAdapter.TrackContextMenuListener, PlaybackEventSource.PlaybackStateListener, PlaybackEventSource.PlaybackPositionListener {

    /**
     * Dialog ids for the legacy showDialog/removeDialog API; onCreateDialog builds each dialog
     * once and onPrepareDialog refills it on every showDialog with the same id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether the service's
     * now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in audioServiceConnection; null until the first connection and again
     * after onDestroy, so every use checks it or goes through isCurrentPlaylistActive, which
     * checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onStart as soon as the bind is requested, not only on connection, so onStop
     * always unbinds what onStart bound.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects and reset to null in onStop; several context menu
     * actions fall back to a start intent for AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a background reconciliation never outlives the bound
     * services it reads.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bundle keys for onSaveInstanceState; onCreate reads the same keys back when the screen is
     * recreated.
     */
    private static final String GET_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean firstLaunch = true;
    private static final String ANALYTICS_EVENT_CATEGORY = "Audio";

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentNavigator parentNavChecker = new AndromoActivity.ParentNavigator();
    /**
     * -1 until onCreate resolves the app name resource; share actions use it as fallback text when
     * no track text is available.
     */
    int appNameResId = -1;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel clear it,
     * it survives recreation, and when set on recreation onCreate reloads the playlist with
     * maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist this screen shows; replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
     * and by the service's own instance when both share an id in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Vertical scroll of the info dialog's ScrollView; read live in onSaveInstanceState and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the info dialog's content: showTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them over recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated anew each time DIALOG_TRACK_INFO is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The lookup currently running for the info dialog; the progress dialog's cancel and onDestroy
     * cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTaskBase trackInfoTask;
    /**
     * Item whose info is being fetched; saved in the bundle so a recreated screen reopens the
     * lookup, and its presence in onCreate forces a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    private AudioCacheContract trackInfoCallback;
    /**
     * URL of the last live stream whose metadata lookup failed; onPrepareDialog skips a new lookup
     * for that URL and shows empty metadata. Volatile so a write from a task callback on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Request code 1, 2 or 3 and playlist position carried through the asynchronous permission
     * round trips; -1 in either means nothing is pending, and every exit path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Starting tint for controls; applyToolbarColors replaces it from the toolbar theme or swatch,
     * and keeps it when no toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Feature switches for the track context menu entries and the share menu item;
     * onCreateTrackContextMenu, onContextItemSelected and onCreateOptionsMenu consult them.
     */
    private boolean ringtoneActionEnabled = true;
    /**
     * serviceBound becomes true on connection; serviceStarting marks a bind in progress so onStart
     * does not bind twice and onStop still unbinds a connection that has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean notificationActionEnabled = true;
    private boolean alarmActionEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true and the service is available, setupRecyclerAdapter or onServiceConnected starts
     * track 0; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The refresh menu item whose action view acts as the spinner; null until onCreateOptionsMenu
     * keeps the item, and null when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    private boolean startSpinnerWhenReady;
    /**
     * Whether the refresh menu item stays in the options menu; true only for an expandable
     * playlist, and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources need expanding by the playlist manager; it selects the load,
     * save and restart paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Toggled by timeBlinker on every tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Views looked up lazily by their setters; seekBar and trackTitleView are nulled in onStop so
     * the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Built with the constructing thread's looper, which is the main thread for an activity; posts
     * through it keep dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play once the service is bound and the playlist is ready; -1 means none, and it is
     * reset after use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Sets a track as a system sound once external storage write permission is present.
     * requestCode 1, 2 and 3 select ringtone, notification and alarm. The same codes are used as
     * permission request codes, so onRequestPermissionsResult can map a grant back to the right
     * sound type. position is the playlist position.
     */
    private void setAsSound(int requestCode, int position) {
        // Stored first so the rationale dialog's positive button and onRequestPermissionsResult
        // can find the code and position after the asynchronous prompt.
        pendingPermissionRequest = requestCode;
        pendingPosition = position;
        // Without storage permission the work moves to onRequestPermissionsResult: either a
        // rationale dialog comes first or the system prompt is shown directly.
        if (ContextCompat.checkSelfPermission(Audio521255.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio521255.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE :
                                    // pendingPermissionRequest equals requestCode here, so the
                                    // result callback can map the grant back to ringtone,
                                    // notification or alarm.
                                    ActivityCompat.requestPermissions(Audio521255.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE :
                                default :
                                    // Any button other than OK drops the pending request so a
                                    // later callback finds nothing to resume.
                                    pendingPermissionRequest = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(Audio521255.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: act at once. A code other than 1 to 3 does nothing and the
            // pending state is still cleared.
            switch (requestCode) {
                case 1 :
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones only, that the device has telephony; the
     * first failure shows a toast and returns. On success the item, its folder and the type go to
     * SetRingtoneService; its outcome comes back as the RINGTONE_SET or ERROR broadcast that
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds remain allowed on devices without telephony;
                    // only the ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.callanor.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.callanor.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.callanor.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
     * callers must pass one of them; setAsRingtone only ever passes those.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                nameRes = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameRes);
    }

    /**
     * Asks the playlist manager service to read Audio521255_playlist.json, passing maxAgeMillis as
     * the age limit extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter makes PlaylistManagerReceiver call expandPlaylist. onCreate passes 0 when track
     * info must be refreshed and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.callanor.quranmp3.Audio521255.PlaylistManager.action.LOAD", null, Audio521255.this, Audio521255_PlaylistManager.class);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", "Audio521255_playlist.json");
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons, so callers switch on the button id; the cancel
        // listener covers back presses and touches outside the dialog.
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = alertBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        alert.show();
    }

    /**
     * Builds the share text as "title (album, artist, year)" followed by the URL for remote items.
     * Any empty part is left out, together with its comma. Example: title "A", artist "B", no
     * album, year "1990" gives "A (B, 1990)". An item with no title falls back to its URL alone. A
     * null item, or one with neither, gives the empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Remote items also carry their URL after a space; for example title "A" and
                // artist "B" with URL U gives "A (B) U".
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                nowPlaying = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format; an empty result stays empty so
        // share callers can detect it and substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Called by the task listeners and by onPrepareDialog. Clearing the task and pending item
     * first means a late cancel of the progress dialog does nothing. The dialog work is posted to
     * the handler so it runs on the UI thread even when the caller is a task callback.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // The check is by reference against TrackMetadata.empty(), so only that exact
                    // object counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title from the stream, the dialog title becomes the item
                            // title, a blank line, then the song title.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline by whether streamStatus is non-zero,
                        // current and unique listeners, peak, maximum, and bitrate.
                        shoutcastInfo =
                            getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always cleared, so the dialog shows only the
                    // title, the stream block and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens at the top; showDialog then triggers onPrepareDialog, which
                    // reads all these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    // Ends the pending lookup, so a late cancel from the progress dialog does nothing.
    void dismissLoadingState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // Drops the built info dialog, so the next showDialog fills new views from the fields.
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    // The info dialog opens scrolled to the top.
    void clearTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing so the text can be saved and
        // reapplied.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The pause button shows only when playing and the service's playlist is this screen's;
     * otherwise play shows. Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One Toast is reused so rapid messages replace each other's text instead of queueing; null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the current index on the local playlist, takes the item from the adapter (so the
     * RecyclerView must already exist), hands the playlist to the service and sends its play
     * action with TRACK_INDEX. Nothing happens when the adapter has no item there or the service
     * is not yet connected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = trackListAdapter != null ? trackListAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            String playAction = audioService.getPlayAction();
            Intent intent = new Intent(playAction, null, Audio521255.this, audioService.getClass());
            intent.putExtra("net.callanor.quranmp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes refreshPlaybackUi treat the title as stale and fetch
            // the service's now-playing text.
            trackTitleView = null;
            // When not bound, binding is requested and onServiceConnected refreshes the UI; when
            // bound, the refresh happens now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stage one of the sound-setting flow on devices that need it: OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * setAsSound from the stored code and position.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int position) {
        pendingPermissionRequest = permissionRequest;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE :
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:net.callanor.quranmp3"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE :
                        default :
                            pendingPermissionRequest = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Background reconciliation of cache entries with the current playlist. The activity field
     * must be set before execute. doInBackground returns a Boolean telling onPostExecute whether
     * any cache state changed and the list must be redrawn. With the audio service connected it
     * also stops stale playing states, starts queued downloads and mirrors the now-playing state;
     * without it, only file checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio521255 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean doMergeOrDelete = false;
            Playlist queuePlaylist = activity.playlist;
            if (queuePlaylist != null && activity.audioCacheService != null) {
                boolean isOnWifi = NetworkConnectivity.isOnWifi();
                boolean isConnectionActive = NetworkConnectivity.isAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // Items of another playlist are compared against AudioItem.empty(), so no item
                    // counts as now playing.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Checking isCancelled each iteration lets onStop end the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isNowPlaying = item.isSameItem(nowPlaying);
                            boolean downloadItem = false;
                            boolean stopItem = false;
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A merged entry stays merged only while on Wi-Fi with its cached
                                // file present; otherwise it is unmerged and a change is recorded.
                                if (cacheItem.merged) {
                                    boolean hasUsableFile = false;
                                    if (isOnWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasUsableFile = true;
                                        }
                                    }
                                    if (!hasUsableFile) {
                                        activity.audioCacheService.setMerged(itemUrl, false);
                                        doMergeOrDelete = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasUsableFile = false;
                                    if (isOnWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasUsableFile = true;
                                        }
                                    }
                                    if (!hasUsableFile) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setMerged(itemUrl, true);
                                    }
                                    doMergeOrDelete = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with an active connection,
                                // and only for remote items that are not live streams.
                                if (isConnectionActive && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        downloadItem = true;
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isNowPlaying) {
                                        stopItem = true;
                                    }
                                }
                                if (stopItem) {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    doMergeOrDelete = true;
                                } else if (downloadItem) {
                                    activity.audioCacheService.downloadFile(item.url, false);
                                }
                            }
                            // The now-playing item's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged in any
                            // other state.
                            if (isCurrentPlaylist && isNowPlaying) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState updatedState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        updatedState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        updatedState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.audioCacheService;
                                    updatedState = CacheItem.CacheState.PAUSED;
                                } else {
                                    cacheService = null;
                                    updatedState = null;
                                }
                                if (cacheService != null) {
                                    cacheService.setStatus(itemUrl, updatedState);
                                    doMergeOrDelete = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the merged and downloaded file checks run;
                    // play states and queued downloads are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.merged) {
                                    boolean hasUsableFile = false;
                                    if (isOnWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasUsableFile = true;
                                        }
                                    }
                                    if (!hasUsableFile) {
                                        activity.audioCacheService.setMerged(itemUrl, false);
                                        doMergeOrDelete = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasUsableFile = false;
                                    if (isOnWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasUsableFile = true;
                                        }
                                    }
                                    if (!hasUsableFile) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setMerged(itemUrl, true);
                                    }
                                    doMergeOrDelete = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return doMergeOrDelete;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task never touches the adapter.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds an empty template with this screen's playlist id and current modes, hands it to the
     * manager through its static setPlaylist, then sends EXPAND with the four resource array ids
     * and asks for a save afterwards. The id must match the one in onCreate so hasSameId
     * recognises the result in the service's queue. The result arrives as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.callanor.quranmp3.Audio521255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521255_PlaylistManager.class);
        Playlist.PlaylistBuilder expandedPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        expandedPlaylistBuilder.id = "Audio521255/playlist_0";
        expandedPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expandedPlaylistBuilder.shuffleMode = getShuffleMode();
        expandedPlaylistBuilder.repeatMode = getRepeatMode();
        expandedPlaylistBuilder.className = getClass().getName();
        Audio521255_PlaylistManager.setPlaylist(expandedPlaylistBuilder.build());
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521255_track_files);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521255_track_titles);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521255_track_descriptions);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521255_track_types);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", "Audio521255_playlist.json");
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * If the options menu is not created yet, the spinner request is remembered in
     * startSpinnerWhenReady. onCreateOptionsMenu then starts it. Once started, the flag goes back
     * to false.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startSpinnerWhenReady = startWhenReady;
    }

    private void stopRefreshSpinner() {
        // Clearing the flag too keeps a later onCreateOptionsMenu from restarting the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startSpinnerWhenReady = false;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; setAsSound may then ask for storage permission as
                // its second stage.
                if (pendingPermissionRequest != -1 && pendingPosition != -1) {
                    setAsSound(pendingPermissionRequest, pendingPosition);
                }
            } else {
                // Write access was not granted, so the pending sound request is abandoned.
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * All control buttons share this handler and are told apart by view id. Play hands the service
     * this playlist and starts at its current index, or 0 without a playlist.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    String action = audioService.getPlayAction();
                    Intent playIntent = new Intent(action, null, Audio521255.this, audioService.getClass());
                    playIntent.putExtra("net.callanor.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    final Intent pauseIntent = new Intent(action, null, Audio521255.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, Audio521255.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // isCurrentPlaylistActive also guarantees audioService is not null. When the
                // service is playing this playlist it moves the track; otherwise only the local
                // index moves and the list is redrawn.
                if (isCurrentPlaylistActive()) {
                    String action = audioService.getPreviousAction();
                    Intent previousIntent = new Intent(action, null, Audio521255.this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio521255.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, Audio521255.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio521255.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF :
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id encodes the playlist position;
     * onContextItemSelected reads both back. Track info is offered only for an existing item, and
     * the ringtone entry only on devices with telephony.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneActionEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationActionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmActionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareActionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521255_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_CATEGORY;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        // Parent navigation is available only when the shared checker reports the "material"
        // parent as reachable.
        return parentNavChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch colour, leaving the controls bar as it was; the title text colour then
     * becomes the accent for all controls.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters: the controls stub is inflated before any button lookup, the RecyclerView
     * exists before any adapter work, and saved state is restored before the playlist source is
     * chosen, since showingTrackInfo and the pending item decide the load age.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521255_activity_title);

        // NO_ID keeps whatever id the inflated layout's root has; when inflation yields nothing
        // the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The activity handles every control click in onClick by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later code calls it without a null check.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceStrings.getAppNameResId(this);
        }

        // isAutoDisplay marks a track info lookup that was running when the state was saved.
        boolean isAutoDisplay = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GET_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                isAutoDisplay = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // Reapplies the saved title before the service connects; refreshPlaybackUi later keeps
            // it unless it is the no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startSpinnerWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is held until the service is bound; -1 means no autoplay. A
            // screen recreated from its saved state has played it already.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with the
        // refresh action shown, while a fixed playlist is built from the resource arrays now and
        // attached at once. When the manager is still busy, as after a rotation mid-load, the
        // screen waits for its broadcast and restarts the spinner only if expansion is running.
        if (!Audio521255_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521255_track_types, R.array.Audio521255_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (showingTrackInfo || isAutoDisplay) {
                    maxAgeMillis = 0;
                } else {
                    // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; 0 forces fresh content when
                    // track info must be shown again.
                    maxAgeMillis = 60 * 60 * 24 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio521255/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio521255_track_files, R.array.Audio521255_track_titles, R.array.Audio521255_track_descriptions, R.array.Audio521255_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            // On a fresh launch the flags are computed here; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521255_track_types, R.array.Audio521255_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio521255_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The Activity caches each created dialog until removeDialog, so views built here are reused
     * and refilled in onPrepareDialog. Both track info exits clear showingTrackInfo so recreation
     * does not reopen it.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO :
            LayoutInflater inflater = LayoutInflater.from(Audio521255.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Audio521255.this);
            dialog = alertBuilder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO :
            ProgressDialog progressDialog = new ProgressDialog(Audio521255.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling aborts the lookup and removes the dialog so the next request builds a
            // fresh one; after a result has arrived trackInfoTask is null and cancel does nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default :
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id is the playlist position and the group id the action. Items with position -1 and
     * unknown groups fall through to super.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            boolean handled = true;
            switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings access, which is always true below API 23,
            // then storage permission inside setAsSound.
            case 1:
                if (ringtoneActionEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationActionEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmActionEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares formatNowPlaying text through ACTION_SEND; a missing playlist or item
                // toasts an error and sends nothing.
                if (shareActionEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String extraText = formatNowPlaying(audioItem);
                            // An item with neither title nor URL is shared as the app name.
                            if (extraText.length() == 0) {
                                extraText = getString(R.string.listening_to, getString(appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            Toast.makeText(Audio521255.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio521255.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Showing the progress dialog is what starts the lookup: onPrepareDialog reads
                // pendingTrackInfoItem and launches the matching task.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download then play: only remote, non-live items qualify. A PendingIntent for
            // AudioService's play action carries the position, playlist id, manager prefix, title
            // and a nested PendingIntent that reloads the playlist, and the cache service fires it
            // after the download. IdGenerator gives each PendingIntent its own request code so
            // they are not reused for one another.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();
                        Playlist queuePlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.callanor.quranmp3.audio.action.PLAY", null, Audio521255.this, AudioService.class);
                        playIntent.putExtra("net.callanor.quranmp3.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 0);
                        if (queuePlaylist != null) {
                            playIntent.putExtra("net.callanor.quranmp3.extra.PLAYLIST_ID", queuePlaylist.id);
                        }
                        playIntent.putExtra("net.callanor.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio521255_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.callanor.quranmp3.extra.TITLE", title);
                        }
                        Intent autoloadPlaylist = Audio521255_PlaylistManager.createLoadIntent(this, "Audio521255_playlist.json");
                        int playlistRequestCode = IdGenerator.next();
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, playlistRequestCode, autoloadPlaylist, 0);
                        playIntent.putExtra("net.callanor.quranmp3.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service takes the request directly; otherwise a
                            // DOWNLOAD start intent with AUTOPLAY carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.callanor.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.callanor.quranmp3.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with no autoplay; again restricted to remote, non-live items, going
            // to the bound service or to a DOWNLOAD start intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("net.callanor.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.url, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the service's current track of this playlist; any other
            // position is ignored.
            case 16:
                if (audioService != null && this.playlist != null) {
                    boolean playingPlaylist = this.playlist.hasSameId(audioService.getPlaylist());
                    boolean playingTrack = playingPlaylist && this.playlist.isCurrentIndex(position);
                    if (playingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio521255.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    boolean playingPlaylist = this.playlist.hasSameId(audioService.getPlaylist());
                    boolean playingTrack = playingPlaylist && this.playlist.isCurrentIndex(position);
                    if (playingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio521255.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart from the beginning: the current track seeks to 0, and the cache's stored
            // progress for the position's URI is reset to 0 whenever the cache service is bound;
            // the list is redrawn after either.
            case 18:
                boolean reset = false;
                if (audioService != null && this.playlist != null) {
                    boolean playingPlaylist = this.playlist.hasSameId(audioService.getPlaylist());
                    boolean playingTrack = playingPlaylist && this.playlist.isCurrentIndex(position);
                    if (playingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        reset = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting the cached file goes through the bound service or, when unbound, a DELETE
            // start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("net.callanor.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;
            default :
                handled = false;
                break;
            }
            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction holds; keeping its reference is what lets
     * startRefreshSpinner expand it, and a spinner requested before the menu existed starts here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startSpinnerWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDestroy() {
        // The lookup is cancelled so its result does not reach a destroyed screen; unbinding
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled=true consumes the event. The shuffle items return false even after acting, so super
     * also sees them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(Audio521255.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
        {
            handled = true;
            // The scroll row is saved so setupRecyclerAdapter can return to it when the expanded
            // playlist replaces the adapter's data.
            saveListScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        // Share text comes from the service's now-playing text, unless it equals the no_track
        // string, plus the URL of a remote current item; without an active track it is the
        // formatted current playlist item, and finally the app name.
        case R.id.share:
            handled = true;
            String songName = "";
            if (audioService != null && audioService.hasActiveTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    songName = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (songName.length() > 0) {
                        songName = songName + " ";
                    }
                    songName = songName + currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                songName = formatNowPlaying(playlist.getCurrentItem());
            }
            if (songName.length() == 0) {
                songName = getString(R.string.listening_to, getString(appNameResId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, songName);
            startActivity(intent);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                String action = audioService.getStopAction();
                final Intent stopIntent = new Intent(action, null, Audio521255.this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first fully visible row is saved each time the screen leaves the foreground.
     */
    @Override public void onPause() {
        super.onPause();
        saveListScroll();
        retainingConfig = false;
    }

    /**
     * The track info branch fills the cached dialog view: the title falls back to
     * track_has_no_title, and each of artist, album, year, stream info and description shows its
     * heading, rule and text only when its string is non-empty. The scroll position is restored
     * through a post so it applies after layout, and only when a description is shown.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Chooses the lookup: a live stream whose URL matches the last failure goes straight to
        // empty metadata, other live streams use StreamTrackInfoTask, assets open a file
        // descriptor for AssetTrackInfoTask, and everything else uses RemoteTrackInfoTask. Each
        // task reports to a listener that calls showTrackInfo.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String url = item.url;
                    boolean isNewBadUrl = isNewBadHtml(url);
                    if (!isNewBadUrl) {
                        showTrackInfo(item, TrackMetadata.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        AudioCacheContract callback = new StreamTrackInfoTaskListenerAudio521255(this, item);
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{url});
                    }
                } else {
                    pendingTrackInfoItem = item;
                    AudioCacheContract callback = new RemoteTrackInfoTaskListenerAudio521255(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.url;
                            String folderName = this.playlist.folder;
                            // The playlist folder is prefixed when set; folder "audio" and URL
                            // "a.mp3" open asset "audio/a.mp3".
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + '/' + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio521255.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;
        }
    }

    /**
     * Ticks the shuffle and repeat radio items that match the current modes; anything other than
     * ONE_TRACK or ALL_TRACKS ticks the off item.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItemTemp = shuffleMenu.findItem(checkedItemId);
                if (shuffleItemTemp != null) {
                    shuffleItemTemp.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedItemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    checkedItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatItemTemp = repeatMenu.findItem(checkedItemId);
                if (repeatItemTemp != null) {
                    repeatItemTemp.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setAsSound; a grant applies the stored
     * position and a denial does nothing. The pending state is cleared for every code, including
     * ones handed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1 :
                // Storage permission for setting ringtones
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case 2 :
                // Storage permission for setting notifications
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                // Storage permission for setting alarms
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            break;
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Coming back from stopped with an expandable playlist: a manager status of EXPANDED expands
     * again for fresh content, SAVED reloads the saved file with a one-day age limit, and any
     * other status leaves the playlist as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio521255_PlaylistManager.getStatus(Audio521255.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when set, so its absence in onCreate means no lookup
        // was running.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GET_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read live from the dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startSpinnerWhenReady);
        savedInstanceState.putBoolean(REFRESH_ACTION_NEEDED, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService unless already bound or binding, starts and binds the cache service, and
     * registers each receiver once; onStop undoes all of it. refreshPlaybackUi runs now with
     * whatever service reference is held, and onServiceConnected refreshes again.
     */
    @Override public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("net.callanor.quranmp3.audio.action.START", null, Audio521255.this, AudioService.class);
            serviceIntent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Started as well as bound, so downloads go on after onStop unbinds.
            Intent cacheIntent = new Intent("net.callanor.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set at once, so onStop unbinds a connection that has not arrived yet.
            cacheServiceBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.callanor.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver= new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver= new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * With no service, or with the service playing another playlist, everything resets: disabled
     * seek bar at 0, "0:00" times, no_track title, no blinking, list redrawn. Otherwise the seek
     * bar spans the track duration in the same units as the position, both times go through
     * TimeFormat.formatClock with -1 read as unknown, and progressUpdater is scheduled one second
     * out while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it looks stale: the view was dropped,
                    // nothing was shown yet, or it shows no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeCurrent = "0:00";
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeCurrent = TimeFormat.formatClock(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeCurrent);

                    String timeTotal = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeTotal = TimeFormat.formatClock(totalTime);
                    }
                    setTotalTime(timeTotal);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the service's; the
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.formatClock(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and both have the same id.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The sync task is
     * cancelled before the services it reads are unbound, and the receivers are unregistered so no
     * broadcast reaches a stopped screen.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio521255_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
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
        // The blinking starts again when the service connects on the next onStart.
        stopTimeBlink();
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The manager receives the playlist through its static setPlaylist, then a SAVE intent names
     * the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.callanor.quranmp3.Audio521255.PlaylistManager.action.SAVE", null, Audio521255.this, Audio521255_PlaylistManager.class);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", "Audio521255_playlist.json");
        Audio521255_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect the UI refreshes and blinking resumes for a paused track of this playlist. An
     * empty service queue receives this playlist; a queue with the same id is adopted instead, so
     * the screen and the adapter share the service's instance and its current index and order. A
     * pending autoplay index wins over refreshPending, and both are consumed here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((AudioServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist queuePlaylist = audioService.getPlaylist();
                if (queuePlaylist == null || queuePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(queuePlaylist)) {
                    playlist = queuePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(queuePlaylist);
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheServiceBound is set again here, since onServiceDisconnected clears it.
            audioCacheService = (AudioCacheService)((AudioServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio521255_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoCallback = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; it starts for a paused
     * track and stopTimeBlink ends it with the label visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void stopTimeBlink() {
        // Nothing happens before the time view has been looked up, so the label's visibility is
        // only forced back when the view is known.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once it is not;
     * onStop nulling seekBar also ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.formatClock(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every broadcast is ignored while the service is playing a different playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("net.callanor.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("net.callanor.quranmp3.extra.STATE");
                intent.getIntExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state string, so the service must send a
                // PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
                switch (playerState) {
                    // Preparing already shows the pause button and resets the time, before audio
                    // starts.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopping blanks the title unless it already shows no_track.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The full refresh also restarts the progress updater.
                    case Playing :
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }
                // The list is redrawn after every state change so each row can show its play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.callanor.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.callanor.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeCurrent = TimeFormat.formatClock(seekPosition);
                    setCurrentTime(timeCurrent);
                }
            } else if ("net.callanor.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.callanor.quranmp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, any other text blanks a title that is
                // not already no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("net.callanor.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.callanor.quranmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.callanor.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The saved preference wins. readSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and playlist, updates the indicator and commits it
     * synchronously to the shared preferences; the menu passes null to suppress the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences activityPreferences = getAudioPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffling reorders this playlist; the service's queue is reshuffled only when its order
     * differs from this one, so a queue that is the same instance, as after onServiceConnected
     * adopts it, is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist queuePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (queuePlaylist != null) {
            queuePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSamePlaylist = playlist != null ? queuePlaylist.hasSameOrder(playlist) : false;
                if (!isSamePlaylist) {
                    queuePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences activityPreferences = getAudioPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential shows the plain icon in the secondary colour and shuffle uses the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tintColor;
            switch (shuffleMode) {
            case SEQUENTIAL :
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tintColor = secondaryColor;
                break;
            case SHUFFLE :
                tintColor = accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor;
            switch (repeatMode) {
            case OFF :
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tintColor = secondaryColor;
                break;
            case ONE_TRACK :
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tintColor = accentColor;
                break;
            case ALL_TRACKS :
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                tintColor = accentColor;
                break;
            default :
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use and otherwise rebinds it, then restores the saved scroll
     * row. With the service connected, a pending autoplay or refresh plays only if the service is
     * stopped, or paused on another playlist, so current playback is never interrupted. The
     * autoplay index is consumed either way; without the service both requests wait for
     * onServiceConnected.
     */
    private void setupRecyclerAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio521255));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (refreshPending) {
                boolean isCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One preferences file shared by audio screens holds the shuffle and repeat modes, while
        // the scroll row uses this activity's private preferences.
        return getSharedPreferences("net.callanor.quranmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences activityPreferences = getAudioPreferences();
        if (activityPreferences != null) {
            // valueOf throws when the stored name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(activityPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences activityPreferences = getAudioPreferences();
        if (activityPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(activityPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
        if (activityPreferences != null) {
            int listIndex = activityPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index; restoreListScroll reads only the row.
     */
    private void saveListScroll() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
        if (activityPreferences != null) {
            SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean canWriteSettings() {
        // Write-settings access has no runtime check below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(Audio521255.this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so only a phone type of NONE
        // disables ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 means take the accent from the toolbar theme's primary colour; any other value is the
     * accent itself. The secondary colour defaults to the accent and comes from the toolbar theme
     * when one resolves. Buttons, title and times get the accent, while the shuffle and repeat
     * indicators get the secondary colour until their update methods retint them.
     */
    private void applyToolbarColors(int themeToolbarTextColor) {
        if (themeToolbarTextColor == -1) {
            int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeToolbarTextColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.obtainStyle(this, toolbarThemeResId));
                accentColor = themeToolbarTextColor;
            }
        } else {
            accentColor = themeToolbarTextColor;
        }

        secondaryColor = accentColor;
        int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainStyle(this, toolbarThemeResId), accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * LOADED and EXPANDED both apply the manager's playlist with the modes from preferences, merge
     * it into the service's queue, rebind the adapter and refresh the indicators. Whether the
     * service is free or on the same id is computed before the playlist is replaced, and that
     * decides whether the service receives the new playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist queuePlaylist = audioService.getPlaylist();
                    if (queuePlaylist == null || queuePlaylist.hasSameId(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio521255_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoQueue(Audio521255.this.playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once; the expanded one was saved by the
                    // manager because of SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, so the resources are expanded instead.
                expandPlaylist();
            } else if ("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist queuePlaylist = audioService.getPlaylist();
                    if (queuePlaylist == null || queuePlaylist.hasSameId(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio521255_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoQueue(Audio521255.this.playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.callanor.quranmp3.Audio521255.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING is acted on, by
                // stopping the spinner.
                String statusValue = intent.getStringExtra("net.callanor.quranmp3.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING :
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }

        /**
         * Keeps playback in place when a reloaded playlist replaces the service's queue. A queue
         * with a different id returns without touching the service. With the same id, the queue's
         * current index is kept when it still points at the service's current item; otherwise that
         * item is looked up in the new playlist by identity and then by URL. The player state is
         * copied over and the service receives the new playlist; an empty queue receives it
         * directly.
         */
        private void mergeIntoQueue(final Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist queuePlaylist = audioService.getPlaylist();
                if (queuePlaylist != null) {
                    Playlist.prepare();
                    if (!queuePlaylist.isSameAs(Audio521255.this.playlist)) {
                        if (queuePlaylist.hasSameId(playlist)) {
                            int index = queuePlaylist.getCurrentIndex();
                            if (index == -1 || !AudioItem.areSame(queuePlaylist.getItem(index), audioService.getCurrentItem())) {
                                AudioItem resumeItem = audioService.getCurrentItem();
                                if (resumeItem != null) {
                                    index = playlist.indexOf(resumeItem);
                                    if (index == -1) {
                                        index = playlist.indexOfUri(resumeItem.url);
                                    }
                                } else {
                                    index = -1;
                                }
                            }
                            if (playlist.isValidIndex(index)) {
                                playlist.setCurrentIndex(index);
                            }
                        } else {
                            return;
                        }
                    }
                    playlist.playerState = audioService.getPlayerState();
                }
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.callanor.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.callanor.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    static class StreamTrackInfoTaskListenerAudio521255 extends AudioCacheContract.AudioCacheContractBase {
        StreamTrackInfoTaskListenerAudio521255(Audio521255 activity, AudioItem audioItem) {
            super(activity, audioItem);
        }

        /**
         * getActivity may return null once the screen is gone, and then the result is dropped. A
         * failed stream lookup still opens the dialog, with empty metadata.
         */
        @Override void onPostExecute(AudioItem audioItem, TrackMetadata metadata, boolean isError) {
            Audio521255 activity = (Audio521255)this.getActivity();
            if (activity != null) {
                if (!isError) {
                    activity.showTrackInfo(audioItem, metadata);
                } else {
                    // remember the failing stream so it is not queried again
                    activity.lastBadHtml = audioItem.url;
                    activity.showTrackInfo(audioItem, TrackMetadata.empty());
                }
            }
        }
    }

    static class RemoteTrackInfoTaskListenerAudio521255 extends AudioCacheContract.AudioCacheContractBase {
        RemoteTrackInfoTaskListenerAudio521255(Audio521255 activity, AudioItem audioItem) {
            super(activity, audioItem);
        }

        /**
         * Unlike the stream listener, a failure here records no URL, so the same item is looked up
         * again next time.
         */
        @Override void onPostExecute(AudioItem audioItem, TrackMetadata metadata, boolean isError) {
            Audio521255 activity = (Audio521255)this.getActivity();
            if (activity != null) {
                if (!isError) {
                    activity.showTrackInfo(audioItem, metadata);
                } else {
                    activity.showTrackInfo(audioItem, TrackMetadata.empty());
                }
            }
        }
    }
}

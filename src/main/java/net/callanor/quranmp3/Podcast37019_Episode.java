/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services: AudioService plays audio, and AudioCacheService keeps downloaded files plus a status
 * and saved position per URL. onStart takes the playlist from Podcast37019_PlaylistManager, loads
 * the track chosen by saved state or the TRACK_INDEX extra, binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters them. On
 * connection the activity either adopts the audio service's playlist object or hands its own over,
 * so both share one current index. Buttons and menus call the services, and the receivers push
 * state, position, download progress and errors back into the views.
 */
package net.callanor.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast37019_Episode extends AndromoActivity {
    /**
     * Gates downloads: onCreateContextMenu offers the two download entries, and
     * onPrepareOptionsMenu shows the download, cancel and delete options, only while this flag is
     * true.
     */
    private static boolean downloadsEnabled;
    /**
     * Static, so one navigator serves every instance of this screen; isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
    /**
     * Set just before bindService so that a second onStart does not bind the audio service again
     * while the first connection is still on its way; onStop clears it together with audioBound
     * after unbinding.
     */
    private boolean audioBindPending;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private boolean cacheBound;
    /**
     * Plays the same role for the cache binding as audioBindPending does for the audio binding.
     */
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Flips on each Blinker tick: the tick shows the current-time label if this is true and hides
     * it if false, then inverts it.
     */
    private boolean blinkVisible;
    /**
     * Last toolbar background colour from onToolbarSwatchReady, painted behind the controls and
     * the episode header.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist whose items this screen shows. On connection it may be replaced by the
     * AudioService's own instance when both carry the same id, after which getCurrentIndex
     * reflects what the service is playing.
     */
    private Playlist playlist;
    /**
     * Options menu entries captured in onCreateOptionsMenu; they stay null until the menu exists,
     * and every method that touches them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references looked up lazily by the helpers below; onStop clears statusText and seekBar
     * so the next lookup finds the views again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioBound;
    /**
     * Position of Podcast37019 in the activity_000_classes array, computed once in onCreate and
     * left at -1 when no entry matches; loadTrack passes it to ResourceStrings.getActivityName.
     */
    int classIndex = -1;
    /**
     * Index of the shown item in playlist, -1 while none is loaded. It is separate from
     * playlist.getCurrentIndex(), which follows what the audio service plays; the two differ when
     * another episode is shown than the one playing.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Play mode from PodcastPreferences, reread on each onStart; the play button and context entry
     * 15 pass it to playTrack, while entry 14 forces STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Used to post the delayed status restore after the shown file is deleted.
     */
    private final Handler handler = new Handler();
    private int themeColor = -536870913;
    /**
     * updatePlayPauseButtons swaps these two on the buttons container, so a tap on it pauses while
     * playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Callback for the AudioService binding; decides which side's playlist wins and syncs the UI
     * with the service's current state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference that can yield null; in that case the connection is
            // ignored and audioBound stays false.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();
            // With a playlist already loaded, reconcile it with the service's; without one, the
            // branch further down may adopt the service's playlist instead.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist id: use the service's object so the current index and player
                    // state are shared. Different id: take the service over only when it is not
                    // preparing, playing or paused, so another podcast's active playback is left
                    // alone.
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
                            && servicePlaylist.playerState != AudioService.PlayerState.Playing
                            && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist
                    // becomes the service's, with player type 2.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so the go-to-current-track entry reflects the
                // reconciled playlist.
                supportInvalidateOptionsMenu();
                // A paused service whose current item is the shown episode starts the blinking
                // time label, matching what onPlayerStateChanged does for a Paused broadcast.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
                return;
            }
            // No playlist yet: adopt the service's playlist only when it was started with player
            // type 2 and belongs to this activity, matched by exact class name or by the recorded
            // prefix, then show its current track.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String className = Podcast37019_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.activityName) || className.contains(servicePlaylist.activityPrefix)) {
                    playlist = servicePlaylist;
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called when the connection is lost; dropping the reference makes isActiveTrack and
            // isServicePlaylist return false until the service connects again.
            audioBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Unlike the audio connection, cacheBound is set even if the reference yields null;
            // every use below still checks cacheService.
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects "audio_cache.dat" and calls mergeAndDelete with this podcast's file
                // name; onStart repeats the pair when the service is already bound.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast37019_cache.dat");
                // Status text, saved position and menu entries all read cache data, so they are
                // filled in now that the service is reachable.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        showCacheStatus(item.url);
                        boolean activeTrack = audioService != null
                                && playlist.hasSameId(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex;
                        // the service keeps its own position for the track it is playing
                        if (!activeTrack) {
                            restoreProgress(item.url);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Blinker runs this to toggle the current-time label while playback is paused; stopBlinking
     * forces the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the audio service once a second. Only the shown track moves the seek bar, and the
     * runnable reposts itself only while the service plays, so a pause ends the loop after one
     * update; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                if (isActiveTrack()) {
                    int position = audioService.getCurrentPosition();
                    // A zero or negative position resets the bar and label to 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatClock(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast37019_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the seek bar up on first use; returns null when the layout has none, so callers check
     * before use.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's status for url, e.g. DOWNLOADED while a downloaded file plays, and falls
     * back to the given state when the cache is unbound or reports NONE.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState state;
        if (cacheService != null) {
            state = cacheService.getStatus(url);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return fallback;
    }

    /**
     * Tints the play and pause icons and colours the time, status, track and date labels. A colour
     * of -1 means none was given: the primary colour of the toolbar theme attribute is used, and
     * if that attribute is unset the previous themeColor stays.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.obtainStyle(this, themeRes));
            }
        } else {
            themeColor = color;
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(themeColor);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(themeColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(themeColor);
        }
    }

    /**
     * Starts the service so it keeps running after this activity unbinds, then binds unless
     * already bound; when already bound the seek bar is refreshed at once, otherwise the
     * connection callback does it.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Adds the item only if its id is not in the menu yet, so repeated calls don't create
     * duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the status line; any other state shows its label from
     * CacheState.getLabel.
     */
    private void updateStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Sets range and value; the bar is visible only while progress < max, e.g. 300 of 1000 shows
     * it and 1000 of 1000 hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Records state for url, together with the playback position when the audio service is bound.
     * Without a bound service the position is -1 and only the status is written. Nothing happens
     * without a url, cache service or playlist.
     */
    private void saveCacheState(String url, CacheItem.CacheState state) {
        if (url != null && cacheService != null && playlist != null) {
            int position;
            if (audioService != null) {
                position = audioService.getCurrentPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                cacheService.setProgressAndState(url, position, state);
                return;
            }
            cacheService.setStatus(url, state);
        }
    }

    /**
     * Maps a broadcast player state onto buttons, blinking and status text. Playing, Paused and
     * Stopped end in updateStatusText; Preparing only shows "buffering" for a downloadable item
     * not yet in the cache, and any other state leaves the status as it is.
     */
    private void onPlayerStateChanged(AudioService.PlayerState state) {
        updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
        CacheItem.CacheState cacheState;
        if (state == AudioService.PlayerState.Playing) {
            updateSeekBar();
            stopBlinking();
            cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlayerState.Paused) {
            startBlinking();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlayerState.Stopped) {
            resetProgress();
            stopBlinking();
            cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
        } else {
            if (state == AudioService.PlayerState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()
                            && (cacheService == null || !cacheService.isDownloaded(item.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        updateStatusText(cacheState);
    }

    /**
     * Starts the shown track. Local files and assets play at once. Downloadable remote items play
     * from the cache once downloaded, stream in STREAM mode, and in the other mode are queued for
     * download with a pending intent for this track. Each PLAY intent carries the track index,
     * player type 2 and the seek-bar position as start offset.
     */
    private void playTrack(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Hands the playlist to a bound service before the PLAY intent arrives, and marks that
            // playback was asked for.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayRequested(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isStream() && item.isDownloadable()) {
                        if (cacheService != null) {
                            // Already downloaded: plays from the cache. The status reads STREAMING
                            // only if the service is still streaming this very file, otherwise
                            // PLAYING.
                            if (cacheService.isDownloaded(item.url)) {
                                Intent intent = new Intent("net.callanor.quranmp3.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("net.callanor.quranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 2);
                                // The position is in the seek bar's units, milliseconds since
                                // loadTrack sets its max to durationSeconds * 1000; it becomes
                                // both the SEEK_TO extra and the saved cache position.
                                int position = getSeekPosition();
                                intent.putExtra("net.callanor.quranmp3.extra.SEEK_TO", position);
                                cacheService.setProgress(item.url, position);
                                updateStatusText(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().url)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAndBindAudioService(intent);
                                return;
                            }
                            // Not downloaded and STREAM mode: play from the network. The status
                            // reads PLAYING only if the service already plays this file from the
                            // cache, otherwise STREAMING.
                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("net.callanor.quranmp3.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("net.callanor.quranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("net.callanor.quranmp3.extra.SEEK_TO", position);
                                cacheService.setProgress(item.url, position);
                                updateStatusText(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().url)
                                        && audioService.isPlayingFromCache()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAndBindAudioService(intent);
                                return;
                            }
                            // Other mode: download first, unless the cache already has the URL
                            // queued, downloading, downloaded or playing.
                            if (canDownload(item.url)) {
                                String url = item.url;
                                if (url != null && url.length() > 0) {
                                    // Without external storage nothing is queued and a toast
                                    // explains why.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.url, getSeekPosition());
                                        // The position is stored first, then the download is
                                        // queued with a pending intent from
                                        // Podcast37019.buildPlayPendingIntent for this track; a
                                        // fresh request code from IdGenerator keeps that
                                        // PendingIntent distinct from earlier ones, and a false
                                        // result shows an error toast.
                                        if (!cacheService.enqueueDownload(url, false, true, Podcast37019.buildPlayPendingIntent(
                                                this, playlist, trackIndex, item.title, IdGenerator.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets need neither network nor cache; the cache is still
                    // told the start position when bound, and the status turns PLAYING straight
                    // away.
                    Intent intent = new Intent("net.callanor.quranmp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("net.callanor.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("net.callanor.quranmp3.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(item.url, position);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindAudioService(intent);
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause and routes taps on the surrounding container to the
     * matching listener; each view is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * True when a new download makes sense: the cache is bound and the URL is not queued,
     * downloading, downloaded or playing. Returns false while the cache is unbound.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(url);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Makes the item at index the shown track and fills in title, "x of y" label, relative date,
     * description, cache status, saved position and duration, then syncs menus and buttons with
     * the service. An index with no item changes nothing, trackIndex included.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    // A date DateParser understands becomes a relative span at minute resolution
                    // with abbreviated units and month; an unparseable one is shown as the raw
                    // text.
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                // The label is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
                // x_of_y.
                if (trackIndex != -1 && playlist != null) {
                    String trackLabel = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
                            Integer.valueOf(playlist.size()));
                    if (trackView != null) {
                        trackView.setText(trackLabel);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                showCacheStatus(item.url);
                // The download bar stays only while this URL is actually downloading, so a bar
                // left from a previous episode is hidden.
                if (getCacheState(item.url) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Only a positive saved position for this URL is applied to the bar and label.
                restoreProgress(item.url);
                // Duration in seconds sets the bar range in milliseconds, e.g. 90 s gives max
                // 90000, matching positions from the service and the cache.
                if (item.durationSeconds > 0) {
                    setTotalTime(TimeFormat.formatDuration(item.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }
                updateGotoCurrentItem();
                refreshMenuItems();
                // Reads the service's current state so buttons, blinking and status match the new
                // track at once.
                updatePlayerState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceStrings.getActivityName(this, classIndex)).append(")");
            }
        }
    }

    /**
     * True when the bound service holds a playlist with the same id as the shown one, whichever of
     * its tracks is playing.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index with the shown track without asking the service.
     */
    private boolean isCurrentPlaylistTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Queued or downloading counts as pending; this decides whether cancel is offered in the
     * context menu and in onPrepareOptionsMenu.
     */
    private boolean isDownloadPending(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(url);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The strictest check: bound service, same playlist id, and the service's current index equals
     * the shown track. User seeks, pause and progress polling act only when it holds.
     */
    private boolean isActiveTrack() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
    }

    /**
     * Null or empty never matches, so broadcasts without a file extra are ignored; otherwise
     * compares with the shown item's URL.
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
    }

    private CacheItem.CacheState getCacheState(String url) {
        if (cacheService != null) {
            return cacheService.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Does nothing unless the service plays the shown track; otherwise records PAUSED in the cache
     * and sends the PAUSE action to the service.
     */
    private void pausePlayback() {
        if (isActiveTrack()) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("net.callanor.quranmp3.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class));
        }
    }

    /**
     * The bar's progress is the start offset playTrack sends; 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * URL of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex; isCurrentFile rejects the empty case.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Skipped while the cache is unbound; the cache connection calls it again once bound.
     */
    private void showCacheStatus(String url) {
        if (cacheService != null) {
            updateStatusText(cacheService.getStatus(url));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the cache's saved position to the bar and label; a saved position of 0 leaves both
     * untouched.
     */
    private void restoreProgress(String url) {
        if (cacheService != null) {
            int position = cacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.formatClock(position));
            }
        }
    }

    /**
     * Shows "go to current track" when the service plays another track of the same playlist; the
     * menu is rebuilt only when the visibility actually changes.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean show = audioService != null && trackIndex != -1 && isServicePlaylist() && !isCurrentPlaylistTrack();
            if (visible != show) {
                gotoCurrentItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Keeps download, cancel and delete entries in step with the cache after download events.
     * Download and cancel need a downloadable item not yet cached; download also needs
     * canDownload, cancel needs DOWNLOADING; delete needs the file cached. Without cache or
     * playlist all three are hidden. Rebuilding the menu reruns onPrepareOptionsMenu, which
     * applies its own rules, including downloadsEnabled.
     */
    private void refreshMenuItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String url = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(url);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean show = downloadable && canDownload(url);
                if (visible != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean show = downloadable && isDownloading(url);
                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean show = cacheService.isDownloaded(url);
                if (visible != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Same mapping as onPlayerStateChanged, driven by the bound service's current state instead of
     * a broadcast; does nothing while the service is unbound.
     */
    private void updatePlayerState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlayerState state = audioService.getPlayerState();
            CacheItem.CacheState cacheState;
            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlayerState.Paused) {
                startBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
            } else {
                if (state == AudioService.PlayerState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable()
                                && (cacheService == null || !cacheService.isDownloaded(item.url))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            updateStatusText(cacheState);
        }
    }

    /**
     * Puts the bar at 0 and the label at 0:00; used on Stopped and on state broadcasts about
     * another track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar with the service: for the prepared active track, range and position come
     * from the service and polling starts; otherwise the position comes from the cache's saved
     * value for the shown URL. It also installs the user-seek listener and sets the play and pause
     * buttons.
     */
    private void updateSeekBar() {
        // Looked up anew on every call, unlike getSeekBar, so a reference cleared in onStop is
        // found again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean activeTrack = isActiveTrack();
            if (audioService.isPrepared() && activeTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                String text;
                if (position > 0) {
                    seekBar.setProgress(position);
                    text = TimeFormat.formatClock(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormat.formatClock(duration) : "0:00");
                // Starts the once-a-second progressUpdater while playback runs.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                // Not the active track: show where this episode was left, from the cache; with no
                // cache or no item the bar goes to 0.
                if (cacheService != null && item != null) {
                    int position = cacheService.getProgress(item.url);
                    String text;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        text = TimeFormat.formatClock(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it plays the shown track,
                    // but the position is saved in the cache either way, so a later play starts
                    // there through getSeekPosition.
                    if (fromUser && audioService != null) {
                        if (isActiveTrack()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.formatClock(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            // Pause shows only when the service is playing the shown track; for any other track
            // play is shown.
            updatePlayPauseButtons(audioService.isPlaying() && activeTrack);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing before the time label has been looked up, since there is then no label to make
     * visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37019_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names, read from the same array onCreate searches to set classIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the entries added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Download and delete use
     * the bound cache service when available, otherwise an intent to AudioCacheService.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                // With autoplay requested, the pending intent built for the shown track goes
                // either directly to enqueueDownload or, while the cache is unbound, along as the
                // AUTOPLAY_INTENT extra.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int requestCode = IdGenerator.next();
                        PendingIntent autoplayIntent = Podcast37019.buildPlayPendingIntent(this, playlist, trackIndex,
                                currentItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentFileUrl(), false, true, autoplayIntent);
                            break;
                        }
                        Intent downloadIntent = new Intent("net.callanor.quranmp3.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.callanor.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                        downloadIntent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                // Reached when there is no playlist or no shown item; nothing is downloaded.
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                    return true;
                }
                intent = new Intent("net.callanor.quranmp3.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            // Stream forces STREAM mode; play (15) uses the preferred mode.
            case 14:
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                playTrack(playerType);
                break;
            case 16:
                if (isActiveTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isServicePlaylist()) {
                    intent = new Intent("net.callanor.quranmp3.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item, which can differ from the shown one; the bar resets only when the
            // shown track is the active one.
            case 18:
                if (isServicePlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                    return true;
                }
                intent = new Intent("net.callanor.quranmp3.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Only download-and-play, stream and play reach this point; every other case returns
        // earlier.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the control stub, wires play, pause and their container for clicks and the context
     * menu, finds classIndex, restores the track index, loads the banner and applies theme
     * colours. Binding to services waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37019_activity_title);
        // Swaps the stub's layout for the episode controls; View.NO_ID as inflated id leaves the
        // inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (classIndex == -1) {
            // position of the podcast activity within the app's activity list
            int[] classArrays = {R.array.activity_000_classes};
            // Scans each class array for the entry that, prefixed with the package name, equals
            // the podcast list activity's class name; the labelled break stops at the first hit,
            // and -1 remains if none matches.
            int index = -1;
            search:
            for (int arrayId : classArrays) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int k = 0; k < classNames.length; k++) {
                    if ("net.callanor.quranmp3.Podcast37019".equals(prefix + classNames[k])) {
                        index = k;
                        break search;
                    }
                }
            }
            classIndex = index;
        }
        // After recreation the index saved under "Track" comes back (0 if the key is absent);
        // onStart loads it once a playlist is known.
        if (bundle != null) {
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37019_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 picks the toolbar theme's primary colour until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Builds the menu from the current cache and service state. A downloadable item not yet cached
     * gets download, cancel, stream, pause and stop entries as they fit; other items get play,
     * pause and stop. Rewind and delete are added in both cases when they apply. Only the header
     * appears while the cache is unbound or no playlist is loaded.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentFileUrl())) {
                // Download entries need downloadsEnabled and a URL the cache can still queue.
                if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadPending(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentFileUrl();
                CacheItem.CacheState state;
                // Stream is offered only when the cache reports none of streaming, downloading,
                // downloaded, playing or paused; the assignment inside the condition reads the
                // status once for all five tests.
                boolean canStream = cacheService != null
                        && (state = cacheService.getStatus(url)) != CacheItem.CacheState.STREAMING
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING
                        && state != CacheItem.CacheState.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isActiveTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With the audio service unbound isActiveTrack() is false, so play is always added
                // in this branch.
                if (!isActiveTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isActiveTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isActiveTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isDownloaded(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the menu and keeps the four entries that refreshMenuItems and onPrepareOptionsMenu
     * toggle later. Without sharing the share entry is removed; with it, the entry stays in the
     * action bar with a share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new launch intent for this running screen: it is kept for later getIntent calls, the
     * manager's current playlist replaces the held one when there is one, and a TRACK_INDEX extra
     * loads that track; without the extra the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist current = Podcast37019_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Options mirror several context entries; preferences and share build an intent and fall
     * through to startActivity at the end, every other case returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("net.callanor.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.callanor.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("net.callanor.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.callanor.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Jumps to the track the playlist marks as current, or tells the user there is none or
            // no playlist at all.
            case R.id.goto_current_track: {
                int messageRes;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    messageRes = R.string.no_current_track;
                } else {
                    messageRes = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (isServicePlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) url" from the parts present, e.g. title "Ep 1",
            // no artist, album "B" and a parseable date give "Ep 1 (B, <date>) url". With no
            // artist, album or date it is just "title url". With no playlist the activity title is
            // shared; with no item at trackIndex the text is empty.
            case R.id.share: {
                String text = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    details = details + DateUtils.formatDateTime(this, parsed.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = details + ")";
                        }
                        text = title + " " + currentItem.url;
                    }
                    shareText = text;
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent through ACTION_SEND as
                // plain text.
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
                break;
            }
            case R.id.stop:
                if (isServicePlaylist()) {
                    startService(new Intent("net.callanor.quranmp3.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Decides the final visibility each time the menu is prepared. Go-to-current shows when the
     * service holds the same playlist and its current index is set and differs from the shown
     * track. Download entries need downloadsEnabled, a bound cache and a playlist; cancel here
     * uses isDownloadPending, so a queued download can be cancelled too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String url = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(url);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isDownloadPending(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(url));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the shown track under "Track" for onCreate to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Resolves playlist and shown track, rereads the play mode, binds the audio service, starts
     * and binds the cache service, registers the receivers and syncs the seek bar. Each step is
     * guarded, so the bindings and receivers are set up only once between onStop calls.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast37019_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            // A known track, kept from before onStop or restored in onCreate, wins over the
            // launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        playerType = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound here, not started; startAndBindAudioService starts it
        // when playback is requested.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("net.callanor.quranmp3.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after unbind;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("net.callanor.quranmp3.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast37019_cache.dat");
        }
        // All three receivers use LocalBroadcastManager, so only broadcasts from within this
        // process reach them; each is created and registered once until onStop clears it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.callanor.quranmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.callanor.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.callanor.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.callanor.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.callanor.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
        // With the audio service not yet connected this only refreshes the seek bar reference; the
        // connection callback calls it again.
        updateSeekBar();
    }

    /**
     * Saves the cache through the static helper while cacheService is still set, then unbinds both
     * services, unregisters the receivers and stops the blinking. The order matters: cacheService
     * is cleared during unbinding, after which saveCache would get null.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, cacheService);
        // Unbinding also happens while a bind is only pending, since bindService has already
        // registered the connection.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // The blinking starts again when the service connects on the next onStart.
        stopBlinking();
        // Dropping these cached views makes the helpers look them up again after the next onStart.
        statusText = null;
        seekBar = null;
    }

    /**
     * A background of -1 leaves the control and header backgrounds alone; the text colour goes to
     * applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Receives AudioService's local broadcasts: state changes, position updates, track changes and
     * errors; now-playing text changes are registered but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.callanor.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.callanor.quranmp3.extra.STATE");
                int type = intent.getIntExtra("net.callanor.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.callanor.quranmp3.extra.CURRENT_ITEM");
                // Acts only for player type 2 when the playlist's current index is the shown track
                // and the broadcast item is that same item; any other playback resets the bar,
                // shows play and stops the blinking.
                if (type == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlayerState constant, since valueOf throws for
                    // null or unknown names.
                    onPlayerStateChanged(AudioService.PlayerState.valueOf(stateName));
                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
                        // Playing can follow a move within the playlist, so the go-to-current
                        // entry is re-evaluated.
                        updateGotoCurrentItem();
                        return;
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
                return;
            }
            // Position updates for the shown file move the bar and label and are saved to the
            // cache, so the position outlasts this screen.
            if ("net.callanor.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("net.callanor.quranmp3.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("net.callanor.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatClock(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
                return;
            }
            if (!"net.callanor.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("net.callanor.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("net.callanor.quranmp3.extra.TRACK_INDEX", -1);
                    // A new current track from the service is shown unless it is already on
                    // screen.
                    if (index != trackIndex) {
                        loadTrack(index);
                    }
                    return;
                }
                // Errors reach the status line only while the audio service is bound.
                if ("net.callanor.quranmp3.broadcast.ERROR".equals(action) && audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Used by the pause button and, while playing, by the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Used by the play button and, while not playing, by the buttons container; plays in the
     * preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Receives AudioCacheService broadcasts. Except for LOADED, which matches the two cache file
     * names, each action is ignored unless its URL or FILE extra equals the shown item's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loading either cache file refreshes the menu entries, which read download state from
            // the cache.
            if ("net.callanor.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37019_cache.dat"))) {
                    refreshMenuItems();
                }
                return;
            }
            // A DOWNLOADING status for the shown URL hides download and shows cancel through
            // refreshMenuItems.
            if ("net.callanor.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    refreshMenuItems();
                }
                return;
            }
            // A finished download and a file already cached end the same way: bar hidden, menu
            // refreshed, status and saved state DOWNLOADED.
            if ("net.callanor.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.callanor.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    refreshMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    // Stores DOWNLOADED together with the current playback position when the audio
                    // service is bound.
                    saveCacheState(url, CacheItem.CacheState.DOWNLOADED);
                }
                return;
            }
            // Shows a temporary "deleted" status and a toast; the runnable below then restores the
            // regular status.
            if ("net.callanor.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // show the "deleted" message for a while, then return to the regular status
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // After 4500 ms the status returns to PLAYING or PAUSED when the
                                // service reports so, otherwise to the cache's status for whatever
                                // URL is shown by then; the menu is refreshed in every case.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                }
                                refreshMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast37019_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Cancellation from the cache updates status and menu; unlike the FileDownloader
            // cancel, it leaves the download bar as it is.
            if ("net.callanor.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    refreshMenuItems();
                }
                return;
            }
            // The ERROR_MESSAGE text, wrapped in error_message, is shown when present; otherwise
            // the generic ERROR label.
            if ("net.callanor.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("net.callanor.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    refreshMenuItems();
                }
                return;
            }
            // STATUS_CHANGE carries the new state by name; a non-null name must match a CacheState
            // constant, since valueOf throws otherwise.
            if ("net.callanor.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("net.callanor.quranmp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("net.callanor.quranmp3.extra.STATUS");
                    if (status != null) {
                        updateStatusText(CacheItem.CacheState.valueOf(status));
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts for the shown URL: progress, cancellation and errors;
     * DOWNLOADED is registered but not acted on here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.callanor.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("net.callanor.quranmp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("net.callanor.quranmp3.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status reads "x of y" and the bar gets both values
                    // after TimeFormat.scaleBytes; with a total of 0 only the bytes received so
                    // far appear and the bar is left as it is.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormat.formatByteRange(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormat.scaleBytes(progressBytes), TimeFormat.scaleBytes(totalBytes));
                    } else {
                        setStatusMessage(TimeFormat.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    refreshMenuItems();
                }
                return;
            }
            // Cancellation hides the download bar and shows CANCELLED.
            if ("net.callanor.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
                return;
            }
            // Same error display as the cache receiver, plus hiding the download bar.
            if ("net.callanor.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("net.callanor.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }
}

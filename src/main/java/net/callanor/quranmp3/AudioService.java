package net.callanor.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist (the queue) with a MediaPlayer. The activities start it with
 * the action intents below, bind it for the getters and setters, and follow it through local
 * broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 * The queue object is shared with the activity that handed it over, and every state change is
 * written into it (playlist.playerState) so list rows show the live state.
 *
 * A remote track plays from the AudioCacheService download when caching is enabled and the file
 * is there, else it is streamed; an asset is opened as folder/url; anything else is a device file.
 * While a track is preparing or playing the service is in the foreground with a notification.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "net.callanor.quranmp3.audio.action.";
    private static final String ACTION_PLAY = ACTION + "PLAY";
    private static final String ACTION_PAUSE = ACTION + "PAUSE";
    private static final String ACTION_STOP = ACTION + "STOP";
    private static final String ACTION_NEXT = ACTION + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";

    private static final String EXTRA = "net.callanor.quranmp3.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA + "CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    private static final String EXTRA_FILE = EXTRA + "FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    private static final String BROADCAST = "net.callanor.quranmp3.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    private static final String CHANNEL_ID = "audio_service";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;
    /** The cache file the activities select in AudioCacheService; its map says what is downloaded. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the static playlist-manager hooks. Main thread only. */
    private static AudioService instance;

    /** Start offset in ms for the next PLAY without SEEK_TO; used once, then back to 0. */
    int startPosition;
    /** The screen type that started playback (0 audio list, 2 podcast), sent back in STATE_CHANGED. */
    int playerType;
    /** Index of the loaded track in the queue; follows the queue's cursor while nothing is loaded. */
    int currentIndex = -1;

    private PlayerState playerState = PlayerState.Stopped;
    private Playlist playlist;
    /** The last loaded track; it stays after a stop, so the Stopped broadcast can name it. */
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean streaming;
    private boolean playingFromCache;
    private boolean cacheEnabled = true;
    /** Whether a track that finishes preparing starts; PAUSE while preparing clears it. */
    private boolean playRequested;
    /** Where the preparing track starts, in ms. */
    private int preparedStartPosition;
    /** A PLAY for a playlist this service doesn't hold waits here for onPlaylistLoaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private int lastStartId;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            // A released player can still deliver a queued callback; only the current player's
            // prepare counts.
            if (player != mediaPlayer) {
                return;
            }
            prepared = true;
            // The seek happens before start, so playback begins at the requested offset rather
            // than at 0.
            if (preparedStartPosition > 0) {
                player.seekTo(preparedStartPosition);
            }
            // Reset here so the next load does not inherit this offset.
            preparedStartPosition = 0;
            if (playRequested) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                // When paused during preparing, this one position broadcast lets the UI show where
                // the track will start.
                broadcastPosition(getCurrentPosition());
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            if (player != mediaPlayer) {
                return;
            }
            int next = -1;
            if (playlist != null) {
                // Advance from the track that finished, wherever the cursor was moved meanwhile.
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
                // A negative index means nothing follows, and playback stops below.
                next = playlist.nextIndex(Playlist.AdvanceType.AUTOMATIC);
            }
            if (next >= 0) {
                // The next track always starts, since completion only happens while playing.
                playRequested = true;
                load(next, 0);
            } else {
                releasePlayer();
                setState(PlayerState.Stopped);
                broadcastNowPlayingText();
                // Stopping at the end of the queue ends the started service once no client is
                // bound.
                stopIfIdle();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            // A stale player's error is ignored.
            if (player == mediaPlayer) {
                fail();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any command arrives, so onPlaylistLoaded can find the service.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From API 26 a notification needs a channel; IMPORTANCE_LOW keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    /** PLAY keeps the service started, so it outlives the activities' unbinds; it stops itself when idle. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(lastStartId) will not stop the service if a newer start has arrived since.
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // Runs after every command, so a PAUSE or STOP sent to an idle service also ends it.
        stopIfIdle();
        // After a kill the service is not recreated; the queue and state live only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Drops the position ticks and any posted work.
        handler.removeCallbacksAndMessages(null);
        playerState = PlayerState.Stopped;
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        stopForeground(true);
        // Clear the hook only if it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker thread after a fresh load. A PLAY waiting
     * for this playlist id adopts the playlist and plays; otherwise nothing happens.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // The service state is main-thread only, so the hand-over is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.adoptPendingPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded playlist. Nothing
     * to do: the activities hand the expanded list over with setPlaylist, and a PLAY waiting for a
     * playlist waits for a load, never for an expansion.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    private void adoptPendingPlaylist(Playlist loaded) {
        // Loads of other playlists, or a load arriving after STOP cleared the wait, are ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        pendingPlaylistId = null;
        setPlaylist(loaded);
        play(pendingTrackIndex, pendingSeekTo);
        // play may report an error and leave the state Stopped; then the service ends.
        stopIfIdle();
    }

    private void handlePlay(Intent intent) {
        // Without the extra, the screen type of the previous PLAY is kept.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // The default is the queue's cursor, or 0 when there is no queue.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        // -1 means no explicit seek; play then uses startPosition.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id means the index refers to the current queue.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The index belongs to another playlist: have its manager load it, and play once
            // onPlaylistLoaded hands it over.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Recorded before send, so the load that send triggers finds its pending PLAY.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingSeekTo = seekTo;
                try {
                    loadIntent.send();
                    // The pending id stays set, which keeps stopIfIdle from ending the service
                    // while it waits.
                    return;
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            // Reached with no load intent or a cancelled one.
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A direct PLAY cancels any PLAY still waiting for a load.
        pendingPlaylistId = null;
        play(index, seekTo);
    }

    /**
     * Plays index of the queue (an invalid index means the first track), from seekTo ms when it is
     * not negative. The track already loaded at that index is resumed rather than restarted.
     */
    private void play(int index, int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Set before the resume branch, so a track paused while preparing starts once prepared.
        playRequested = true;
        // The item check catches a queue replaced by a different list that has another track at
        // the same index.
        if (hasActiveTrack() && index == currentIndex && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playerState == PlayerState.Paused) {
                if (isPrepared()) {
                    mediaPlayer.start();
                    setState(PlayerState.Playing);
                } else {
                    // Paused before it was prepared: with playRequested set, onPrepared starts it.
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        // startPosition is used once; e.g. seekTo(30000) while stopped, then PLAY without SEEK_TO,
        // starts at 30 s and the next PLAY starts at 0.
        int position = seekTo >= 0 ? seekTo : startPosition;
        startPosition = 0;
        load(index, position);
    }

    /** Releases any player and prepares the track at index, starting at position ms. */
    private void load(int index, int position) {
        // releasePlayer zeroes preparedStartPosition, so the new offset is set after it.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        currentIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        preparedStartPosition = position;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        // The partial wake lock keeps the CPU running while the screen is off; it needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            // currentItem is already set, so fail's message names the track that could not be
            // opened.
            setDataSource(player, item);
        } catch (IOException e) {
            fail();
            return;
        } catch (RuntimeException e) {
            fail();
            return;
        }
        // The Preparing state and track broadcasts go out only once a data source was accepted.
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();
        broadcastTrackChanged();
        try {
            // Errors while preparing arrive later through errorListener.
            player.prepareAsync();
        } catch (IllegalStateException e) {
            fail();
        }
    }

    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // E.g. folder "sura" and url "001.mp3" open the asset "sura/001.mp3".
            AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The caller may close the descriptor once setDataSource returns.
                closeQuietly(fd);
            }
        } else {
            // With caching off, or for items that are not downloadable, the cache map is never
            // consulted.
            File cached = cacheEnabled && item.isDownloadable() ? cachedFile(item.url) : null;
            if (cached != null) {
                player.setDataSource(cached.getAbsolutePath());
                playingFromCache = true;
            } else {
                // MediaPlayer takes a url, a file: uri or a path here.
                player.setDataSource(item.url);
                // Only a remote url counts as streaming; a device path or file: uri does not.
                streaming = item.isRemote();
            }
        }
    }

    /** Closes c; a failure to close is not a failure of the work that used it. */
    static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // nothing more to free
        } catch (RuntimeException e) {
            // nothing more to free
        }
    }

    /** The downloaded file for url, if the shared cache map has one on disk. */
    private static File cachedFile(String url) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && cacheMap.isDownloaded(url)) {
            File file = new File(cacheMap.getFilePath(url));
            // The map can list a download whose file is gone; the track is then streamed.
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private void pause() {
        if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
            // One position broadcast, since the ticks stop with the Playing state.
            broadcastPosition(getCurrentPosition());
        } else if (playerState == PlayerState.Preparing) {
            // The track stays loaded and waits, paused, once it is prepared.
            playRequested = false;
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        // A repeated STOP sends no further broadcasts.
        if (playerState != PlayerState.Stopped || mediaPlayer != null) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastNowPlayingText();
        }
    }

    /** NEXT or PREVIOUS: steps the queue's cursor like the activities do and plays that track. */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Steps from the loaded track, even if the cursor was moved in the meantime.
        if (hasActiveTrack() && playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
        }
        int before = playlist.getCurrentIndex();
        if (forward) {
            playlist.moveToNext(Playlist.AdvanceType.MANUAL);
        } else {
            playlist.moveToPrevious();
        }
        int index = playlist.getCurrentIndex();
        // An unchanged cursor, such as PREVIOUS on the first track, changes nothing; a stopped
        // queue starts at the new cursor.
        if (index != before && playlist.isValidIndex(index)) {
            playRequested = true;
            // A seek stored while stopped does not carry over to a skipped-to track.
            startPosition = 0;
            load(index, 0);
        }
    }

    /** Goes back to Stopped after a player error and reports it. */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
        // currentItem survives the release, so the message still names the failed track.
        broadcastError(getString(R.string.error_message, currentItem != null ? displayTitle(currentItem) : ""));
        stopIfIdle();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTick);
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // The field is cleared before release, so the released player's callbacks fail the
            // identity checks.
            mediaPlayer = null;
            player.release();
        }
        prepared = false;
        streaming = false;
        playingFromCache = false;
        preparedStartPosition = 0;
    }

    /** A started service with nothing to play (or wait for) stops once no client is bound. */
    private void stopIfIdle() {
        // A PLAY waiting for a playlist load keeps the service alive.
        if (playerState == PlayerState.Stopped && pendingPlaylistId == null) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Records the state in the service and its queue, broadcasts it, and keeps the foreground
     * notification and the position ticks in step.
     */
    private void setState(PlayerState state) {
        // The state is stored before the broadcast, so receivers querying the bound service see
        // the new value.
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(intent);

        // Removing first keeps a single tick chain however often Playing is set.
        handler.removeCallbacks(positionTick);
        if (state == PlayerState.Playing) {
            handler.postDelayed(positionTick, POSITION_INTERVAL_MILLIS);
        }
        if (state == PlayerState.Preparing || state == PlayerState.Playing) {
            // Called on every Preparing or Playing, which also refreshes the notification text for
            // a new track.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused leaves the foreground too, and the notification goes away.
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.now_playing))
                .setContentText(getNowPlayingText())
                .setContentIntent(buildContentIntent())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(true)
                .build();
    }

    /** Reopens the queue's list activity (or the app) marked "fromNotification". */
    private PendingIntent buildContentIntent() {
        String className = playlist != null ? playlist.className : null;
        Intent intent;
        if (className != null && !className.isEmpty()) {
            intent = new Intent().setClassName(this, className);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent == null) {
                // Without a launch intent the notification has no tap action.
                return null;
            }
        }
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is only defined from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras.
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Every intent category must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition(int position) {
        // An unknown position (-1) or a missing track is not broadcast.
        if (position >= 0 && currentItem != null) {
            Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            intent.putExtra(EXTRA_FILE, currentItem.url);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The loaded track's title, or "" when nothing is loaded. */
    private void broadcastNowPlayingText() {
        Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // currentItem outlives a stop, so a stopped service sends "".
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, hasActiveTrack() && currentItem != null ? displayTitle(currentItem) : "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = broadcastIntent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static String displayTitle(AudioItem item) {
        // Tracks with no title show their url.
        return item.title != null && !item.title.isEmpty() ? item.title : item.url;
    }

    // ---- Called by bound clients (main thread) ----

    /**
     * Makes playlist the queue without touching playback. The previous queue object is marked
     * Stopped, and the new one takes the current state; currentIndex follows the loaded track
     * into the new list (-1 if it is not there) or, when idle, the list's cursor.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Handing over the same object must not mark it Stopped.
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null) {
            // The old queue's rows must stop showing the live state.
            playlist.playerState = PlayerState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            if (hasActiveTrack()) {
                // E.g. the loaded track at index 3 of the old list but at 5 of the new one gives
                // 5; indexOf decides when the index does not match.
                currentIndex = newPlaylist.isValidIndex(currentIndex)
                        && AudioItem.areSame(newPlaylist.getItem(currentIndex), currentItem)
                        ? currentIndex : newPlaylist.indexOf(currentItem);
            } else {
                currentIndex = newPlaylist.getCurrentIndex();
            }
            newPlaylist.playerState = playerState;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The loaded track, or AudioItem.empty() when stopped. */
    public AudioItem getCurrentItem() {
        // Callers get an empty item, never null.
        return hasActiveTrack() && currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasActiveTrack() {
        return playerState != PlayerState.Stopped;
    }

    /** The loaded track is prepared, so duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The loaded track comes from the network (not a download, asset or device file). */
    public boolean isStreaming() {
        return streaming;
    }

    /** The loaded track is AudioCacheService's downloaded file. */
    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    /** Position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track and broadcasts the position. A preparing track starts there
     * instead, and with no track it is the start of the next PLAY.
     */
    public void seekTo(int millis) {
        if (isPrepared()) {
            mediaPlayer.seekTo(millis);
            broadcastPosition(millis);
        } else if (hasActiveTrack()) {
            // onPrepared seeks there before starting.
            preparedStartPosition = millis;
        } else {
            startPosition = millis;
        }
    }

    /** The loaded track's title, or the "no track" text when stopped. */
    public String getNowPlayingText() {
        return hasActiveTrack() && currentItem != null ? displayTitle(currentItem) : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Stored on the queue, whose nextIndex applies it at the end of each track. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Callers only ever switch resuming off, and the service never resumes on its own: a PLAY
     * starts at SEEK_TO, else at startPosition.
     */
    public void setAutoResume(boolean autoResume) {
    }

    /** With false, remote tracks are always streamed even when downloaded. On by default. */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /** Whether the loading track starts once prepared (PLAY sets it, PAUSE while preparing clears it). */
    public void setPlayRequested(boolean playRequested) {
        this.playRequested = playRequested;
    }
}

/*
 * A background IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread. Each step is recorded in a status field that is mirrored into a private
 * SharedPreferences file, so static callers can ask whether work is in progress. Loaded or
 * expanded playlists go into a static field shared with the rest of the app, and outcomes are sent
 * as local broadcasts. CANCEL is caught in onStartCommand on the main thread, so a running load or
 * build can be flagged while the worker is still busy. EXPAND and SAVE act on the shared playlist,
 * so a LOAD or setPlaylist must come first.
 */
package net.callanor.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521255_PlaylistManager extends IntentService {
    public Audio521255_PlaylistManager() {
        super("Audio521255_PlaylistManager");
    }

    /**
     * Actions and broadcast names are this prefix plus a suffix; the preference file name is the
     * prefix without its trailing dot.
     */
    public static String getPrefix() {
        return "net.callanor.quranmp3.Audio521255.PlaylistManager.";
    }

    /**
     * A maximum age of 0 turns off the staleness check; the one-day default in onHandleIntent
     * applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio521255_PlaylistManager.class);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until a status has been stored. The stored name is turned back into a
     * constant with valueOf, so it must match a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Holds the last playlist loaded or expanded by the service or set through setPlaylist; EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file reader or writer in use, kept so CANCEL and onDestroy can set its state to
     * cancelled while it runs.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    private volatile Playlist.PlaylistBuilder builder;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Returns null on cancel, read failure, stale file, missing file or IO error, and sets a
     * status for each case except a cancel without failure. That case is left for onHandleIntent
     * to detect.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                long loadingStartTimeMillis = System.currentTimeMillis();

                fileLoader.load(this, fileName);

                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    if (fileLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Age is counted from just before reading. Example: a maximum of 86,400,000 ms and
                // a file modified two days earlier give 172,800,000 ms, which is over the limit,
                // so the status becomes STALE.
                long fileAgeMillis = loadingStartTimeMillis - fileLoader.lastModifiedMillis;

                // A positive maximum age rejects files that are too old or dated in the future
                if (maxAgeMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileLoader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService receives the playlist here, before onHandleIntent stores it and
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastSaved(final String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String currentId) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status name tells receivers which failure occurred.
        intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (currentId != null) {
            intent.putExtra("net.callanor.quranmp3.PlaylistManager.extra.PLAYLIST_ID", currentId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes the value before returning, so the status is on disk by the time the next step
     * runs.
     */
    private void saveStatusPreference(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatusPreference("STATUS", newStatus);
    }

    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a completed save reaches SAVED and the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.PlaylistFile(playlist);

            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A running save is not cut off. Otherwise a file still being read or written is marked
        // cancelled so its loop can stop.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isReading() || fileLoader.isWriting()) {
                fileLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        // A running or pending builder is cancelled so an expansion does not outlive the service.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than one day are rejected; createLoadIntent
                // always passes 0, which disables this.
                final long maxAgeMillis =
                        intent.getLongExtra("net.callanor.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Checked before the null test because a cancelled load also returns null. This
                // way a cancel is reported as CANCELLED_LOADING rather than as not loaded.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                    (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING after a quiet cancel of the reader.
                        broadcast.putExtra("net.callanor.quranmp3.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", fileName);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so receivers calling getPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("net.callanor.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                } else {
                    final String currentId = playlist.id;

                    // The four resource ids name parallel string arrays that become the track
                    // files, titles, descriptions and types.
                    final int filesRes =
                            intent.getIntExtra("net.callanor.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes =
                            intent.getIntExtra("net.callanor.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes =
                            intent.getIntExtra("net.callanor.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes =
                            intent.getIntExtra("net.callanor.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String fileName =
                            intent.getStringExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is set and the name is not empty. A
                    // missing name still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                                intent.getBooleanExtra("net.callanor.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentId);

                        return;
                    } else if (playlist == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();

                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The expanded playlist keeps the source's id, name, description,
                            // artist, cover art and category, and takes its tracks from the
                            // arrays.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (builder == null) {
                                playlist = null;
                            } else {
                                final String[] files = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsRes);

                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesRes);

                                builder.description = playlist.description;
                                builder.artist = playlist.artist;
                                builder.coverArt = playlist.coverArt;
                                builder.category = playlist.category;

                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder is reported as CANCELLED_EXPANDING before the null
                    // check, which would otherwise call it an error.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, currentId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before it replaces the shared
                        // one and the expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcast.putExtra("net.callanor.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs in the same worker call, moving the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                            return;
                        }
                    }
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently shared, so it needs an earlier LOAD, EXPAND
                // or setPlaylist.
                savePlaylist(getPlaylist(), intent.getStringExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. CANCEL can therefore
     * reach a job still running on the worker; the intent is still passed on and later hits the
     * empty CANCEL branch.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            // Asks the service to stop; onDestroy then cancels any reader or builder still marked
            // as running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

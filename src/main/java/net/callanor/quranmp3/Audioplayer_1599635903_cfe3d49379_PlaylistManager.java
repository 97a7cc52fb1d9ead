/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, rebuilding the
 * loaded playlist's tracks from string-array resources, and saving it to a file. Each job sets a
 * status that is kept in a field and persisted to private SharedPreferences, so the static is*
 * helpers can query progress from any component. Each job ends with a local broadcast whose action
 * gives the outcome. The current playlist lives in a static field that load and expand replace
 * before broadcasting and that save writes out, while a CANCEL intent is caught in onStartCommand
 * on the main thread and flags the file or builder the worker is using.
 */
package net.callanor.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599635903_cfe3d49379_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched by onHandleIntent; CANCEL is also caught in onStartCommand before
     * it joins the queue.
     */
    private static final String ACTION_LOAD = "net.exampledev.quranmp3.Audioplayer_1599635903_cfe3d49379.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.exampledev.quranmp3.Audioplayer_1599635903_cfe3d49379.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.exampledev.quranmp3.Audioplayer_1599635903_cfe3d49379.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.exampledev.quranmp3.Audioplayer_1599635903_cfe3d49379.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process that
     * are registered with the local manager get them; getActionPrefix lets a receiver match all of
     * them at once.
     */
    private static final String ACTION_PREFIX = "net.exampledev.quranmp3.Audioplayer_1599635903_cfe3d49379.PlaylistManager.";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.exampledev.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.exampledev.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.exampledev.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.exampledev.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.exampledev.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.exampledev.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.exampledev.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the status name in NOT_LOADED and ERROR broadcasts, so receivers can tell NOT_FOUND
     * from STALE or a cancellation.
     */
    private static final String EXTRA_STATUS = "net.exampledev.quranmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.exampledev.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the SharedPreferences file holding the persisted status under KEY_STATUS.
     */
    private static final String PLAYLIST_MANAGER_NAME = "net.exampledev.quranmp3.Audioplayer_1599635903_cfe3d49379.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * A max age of zero turns off the staleness check in loadPlaylist, so the file is loaded
     * however old it is.
     */
    public static final long NEVER_STALE = 0;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives any one service instance; a later EXPAND or SAVE works on whatever the
     * last load, expand or setLoadedPlaylist stored here.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker; nothing resets it, so it
     * stays true for later intents handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Hold the file and builder in use so onStartCommand and onDestroy, on the main thread, can
     * cancel them mid-operation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Passes NEVER_STALE, so a load started from this intent never rejects the file as stale.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599635903_cfe3d49379_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NEVER_STALE);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name given to the superclass names the worker thread.
     */
    public Audioplayer_1599635903_cfe3d49379_PlaylistManager() {
        super("Audioplayer_1599635903_cfe3d49379_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the file's load state is left untouched and the save runs on; in any other
        // status a read or write still in progress is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                //cancel the file loading task to interrupt any loading that may still be in progress
                playlistFile.loadState=Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // A builder still running or pending is cancelled whatever the status.
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle all incoming intents
     *
     * @param intent intent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before any work so isLoadingOrExpanding reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day fallback of 86400000 ms applies only when the extra is missing; intents
            // from newLoadIntent carry NEVER_STALE.
            final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename ends the load at once, with ERROR_LOADING in the error
            // broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxage);
                // Any of three cancellation signals, the service flag, the file or the builder,
                // turns the outcome into CANCELLED_LOADING, replacing any status loadPlaylist set.
                // Without cancellation, a null playlist means STALE, NOT_FOUND or an error, and
                // the not-loaded broadcast carries that status.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so a concurrent setLoadedPlaylist cannot swap the playlist
            // partway through.
            final Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // Kept so the cancellation and error broadcasts can name the playlist even when no
                // new playlist is built.
                final String currentPlaylistId = playlistToExpand.id;
                Playlist newPlaylist = null;

                // The caller must supply all four array resource IDs; 0 is not a valid resource
                // ID, and getStringArray throws Resources.NotFoundException for an unknown one.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one does not, but savePlaylist then
                // rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //do all the work of expanding the playlist here
                if (cancelled) {
                    //if cancelled then stop
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    //otherwise, all is probably ok so go ahead
                    final Resources resources = this.getResources();
                    if(resources!=null) {
                        // The builder starts from the loaded playlist's id and name, and its
                        // description, artist, cover art and category are copied below, so the
                        // result keeps the same identity with only its tracks rebuilt.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                        if(playlistBuilder!=null) {
                            final String[] filenames = resources.getStringArray(files_res_id);
                            final String[] titles = resources.getStringArray(titles_res_id);
                            final String[] descriptions = resources.getStringArray(descriptions_res_id);
                            final String[] track_types = resources.getStringArray(track_types_res_id);
                            //copy the playlist's details
                            playlistBuilder.description = playlistToExpand.description;
                            playlistBuilder.artist = playlistToExpand.artist;
                            playlistBuilder.coverArt = playlistToExpand.coverArt;
                            playlistBuilder.category = playlistToExpand.category;

                            //rebuild the playlist
                            newPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions, track_types).build();
                        }
                    }
                }

                // The builder may be cancelled from onStartCommand while addTracks runs; this
                // check comes first, so a cancelled expansion is never reported as EXPANDED even
                // if build returned a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The new playlist also becomes loadedPlaylist in the broadcast below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    // Saving happens only after the expanded broadcast, so receivers hear of the
                    // new playlist first and then get a separate SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist was last stored; if there is none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            //cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a job already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) {
                //cancel the file loading task to interrupt any loading that may still be in progress
                playlistFile.loadState=Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if(playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            //stop service
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; every other path returns
     * null with the reason in status, except cancellation, which leaves LOADING for onHandleIntent
     * to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxage) {
        Playlist playlist = null;
        //instantiate a playlist file
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                //and then load the playlist from that file
                final long currenttime = System.currentTimeMillis();
                // The time is sampled before reading, so age is measured from the request, not
                // from when reading finished.
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    //if cancelled or an error occurred then stop now; only an error is recorded here
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Worked cases: maxage 0 always loads; maxage 60000 with a file modified 90000
                    // ms earlier gives age 90000 > 60000, so STALE; a modification time in the
                    // future makes age negative and, with any positive maxage, also STALE.
                    final long age = currenttime - playlistFile.lastModifiedMillis;
                    //and then only re-cache the playlist if maxage is not set to "never" and either the time hasn't gone backwards or it isn't too old - either way stop now here
                    if (!(maxage > 0 && (age < 0 || age > maxage))) {
                        //do normal or force reload here
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        //and then immediately hand off to the audio player in case it needs it
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        //it's stale so leave the playlist unloaded
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than an error; this catch must
                // precede the IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, null filename or empty filename all fall through to ERROR_SAVING; the early
     * return on success is what keeps the error path from also running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can cancel the writer; onDestroy leaves it
            // alone while status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or an IOException; the error broadcast carries ERROR_SAVING as
        // set here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is persisted for the static readers; the broadcast methods read the field, so
     * status must be set before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus straight afterwards sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * These read the persisted status rather than the field, so any component can call them
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other components replace the playlist that the next EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audioplayer_1599635903_cfe3d49379_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver calling getLoadedPlaylist sees this playlist;
            // only its id travels in the intent.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist with the expanded one before receivers are told.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow for
     * either extra being absent.
     */
    private void broadcastError(final String filename, final String playlistid) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistid != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        broadcastManager.sendBroadcast(intent);
    }
}

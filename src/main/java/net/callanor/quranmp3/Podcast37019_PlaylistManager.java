/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * readStatus, isLoading, isExpanding or isSaving. Results go out as local broadcasts whose actions
 * share INTENT_ACTION_PREFIX. The loaded and expanded broadcasts also set the static current
 * playlist. Expand and save both work on that current playlist, so a successful load or expand
 * must come first.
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

/**
 * This service works as the interface for the rest of the app to the playlist data structures.
 * It handles loading, expanding, and saving the current playlist.
 */
public class Podcast37019_PlaylistManager extends IntentService {
    /**
     * Trailing dot lets actions be appended directly; PREFS_NAME reuses this string without the
     * dot as the preferences file name.
     */
    private static final String INTENT_ACTION_PREFIX =
            "net.callanor.quranmp3.Podcast37019.PlaylistManager.";
    // Prefix of the intent extra tags
    private static final String EXTRA_PREFIX = "net.callanor.quranmp3.PlaylistManager.";

    // Shared preferences keys
    private static final String PREFS_NAME =
            INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1);
    /**
     * The status is stored under this key as the enum constant's name() string.
     */
    private static final String STATUS_PREF_TAG = "STATUS";

    // Intent actions
    private static final String ACTION_LOAD_PLAYLIST = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = INTENT_ACTION_PREFIX + "action.SAVE";
    /**
     * Intercepted in onStartCommand before queuing, so it can interrupt work already running on
     * the worker thread.
     */
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    // Intent extra tags
    private static final String EXTRA_FILENAME   = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Sent with loaded, expanded and some error broadcasts so receivers can tell which playlist is
     * meant.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A missing extra means the one-day default; zero or a negative value turns the age check off
     * entirely.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * String-array resource IDs read with a default of 0; getStringArray(0) throws
     * Resources.NotFoundException, so expand intents need all four.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in error and not-loaded broadcasts so receivers learn the reason.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Broadcast actions
    private static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Other constants
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1440L*60*1000;

    // The playlist last loaded or expanded by this service
    private static Playlist currentPlaylist = null;


    /**
     * Mirrors the persisted status for this instance; volatile because onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // We will use these to cancel an operation if this service is stopped by the main thread
    private volatile Playlist.PlaylistFile loader;
    /**
     * Kept in fields rather than locals so main-thread cancel and destroy code can reach the
     * object the worker is using.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Written on the main thread by a cancel intent and read by the worker; volatile makes the
     * write visible across threads.
     */
    private volatile boolean cancelled;

    // For broadcasting app-specific intents within this application
    private LocalBroadcastManager broadcastManager;


    /**
     * The name given to IntentService names its worker thread.
     */
    public Podcast37019_PlaylistManager() {
        super("Podcast37019_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so any readable file counts as FRESH.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Podcast37019_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Lets receivers register for broadcasts by matching this prefix.
     */
    public static String actionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every outcome ends in a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so cancellation reaches a loader or expander that is
        // mid-operation on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so destroying the service does not abort
        // writing the file.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Gets the last recorded status of this service. If none is found, it returns
     * an entry corresponding to the UNKNOWN status
     * @param context   The context from which to access the preferences storage
     * @return          Recorded status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_TAG)) {
            String prefValue = prefs.getString(STATUS_PREF_TAG, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name; the default argument is never used because contains() was checked.
            result = PlaylistStatus.valueOf(prefValue);
        }
        return result;
    }

    /**
     * Every status change goes through here so the field and the stored copy agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePreference(STATUS_PREF_TAG, status);
    }

    private void writePreference(String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Process-wide and shared with other components; changed only by setCurrentPlaylist and the
     * loaded and expanded broadcast helpers.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because expansion produces the playlist that becomes
        // current.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion may end by saving to a file.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // Null and "" are both rejected; broadcastError then omits the null filename
                // extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading, so a cancel arriving once the file was read still
                // overrides FRESH with CANCELLED_LOADING, and the playlist does not become
                // current.
                if (cancelled || (loader != null && loader.isCancelled())
                              || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Status already holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                    // and that goes into the broadcast.
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            }

            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist targetPlaylist = null;
                // Captured up front so error broadcasts after a failed build can still name the
                // playlist.
                String playlistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still tries to
                // save; savePlaylist rejects it and broadcasts ERROR_SAVING.
                boolean saveIntoFileAfterExpansion = ! "".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the slow addTracks call so onStartCommand or
                        // onDestroy can cancel it while it runs.
                        expander = new Playlist.PlaylistBuilder
                                (sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Only the metadata is copied from the source; the tracks come
                            // entirely from the resource arrays.
                            expander.description = sourcePlaylist.description;
                            expander.artist = sourcePlaylist.artist;
                            expander.coverArt = sourcePlaylist.coverArt;
                            expander.category = sourcePlaylist.category;
                            targetPlaylist = expander
                                    .addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build discards any result instead of publishing it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (targetPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the target playlist before the broadcast makes it the
                    // current one.
                    AudioService.onPlaylistExpanded(targetPlaylist);
                    // This broadcast is what makes the expanded playlist current, so the save
                    // below writes that same object.
                    broadcastPlaylistExpanded(targetPlaylist);
                    if (saveIntoFileAfterExpansion) {
                        // savePlaylist moves status on to SAVED or ERROR_SAVING, overwriting
                        // EXPANDED.
                        savePlaylist(targetPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or empty filename makes savePlaylist report
                // ERROR_SAVING.
                Playlist playlistToSave = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only if the file opens and is young enough, and null otherwise, with
     * the reason left in status. A cancelled loader returns null and leaves status at LOADING for
     * the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Replaces any earlier loader, so cancel now targets this load.
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }
        try {
            long fileAgeMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Age is the time before opening minus loader.lastModifiedMillis. && binds before ||, so with
            // the age check on, only ages from 0 to the limit are read. For example, a file from 2
            // hours ago has an age of 7,200,000 ms and passes the one-day default. A timestamp in
            // the future gives a negative age, which counts as stale.
            fileAgeMillisecs -= loader.lastModifiedMillis;
            if (maxAgeMillisecs <= 0 || fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs) {
                // The playlist is built only on the fresh path; a stale file yields null and is
                // reported as not loaded.
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before the loaded broadcast makes it current.
                AudioService.onPlaylistLoaded(result);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // Must come before the IOException handler because FileNotFoundException is its
            // subclass and would otherwise be caught there.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;
        if (playlistToSave != null && filename != null  && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader lets a cancel intent mark it CANCELLED;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Covers both rejected arguments and a failed write, so each failed save sends exactly one
        // error broadcast.
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name is the only failure reason receivers get.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so a receiver calling getCurrentPlaylist gets this playlist.
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as the loaded broadcast: the current playlist is swapped first.
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        // Only the filename is sent; the current playlist is unchanged by saving.
        broadcastManager.sendBroadcast(i);
    }
}

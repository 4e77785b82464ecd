/*
 * An IntentService that handles load, expand, save and cancel requests on its worker thread, one
 * intent at a time, and keeps the most recently loaded or expanded playlist in a static field that
 * its static helpers share. Each step records a status in a volatile field and in shared
 * preferences, so other components can poll it through readStatus and the is… helpers. Outcomes
 * reach listeners as LocalBroadcastManager broadcasts that carry the file name, the playlist id or
 * the status name. Cancel intents are caught on the main thread in onStartCommand, which flags the
 * live loader and expander while onHandleIntent may still be running. Expanding needs a current
 * playlist, set by an earlier load or by setCurrentPlaylist, and saving writes whichever playlist
 * is current.
 */
package com.mivorio.dev605364.app826250;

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
 * Asynchronously handles intents to load, save, and expand playlists. Use
 * {@link #createLoadIntent(Context, String)} to create an intent that loads a playlist.
 */
public class Audio358392_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across service instances and static callers. A successful load or
     * expand replaces it, and so does setCurrentPlaylist; expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    volatile private Playlist.PlaylistLoader storage;
    volatile private Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences. broadcastError and the not-loaded broadcast
     * send its name, so it must be updated before either is sent.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and this class never sets it back to false, so every later
     * load or expand handled by the same instance reports cancellation.
     */
    volatile private boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The prefix ends in a dot. Dropping that last character gives the shared-preferences file
     * name that updateStatus and readStatus both use.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev605364.app826250.Audio358392.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev605364.app826250.PlaylistManager.";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is used only when a load intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public Audio358392_PlaylistManager() {
        super("Audio358392_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit, so loads built here never
     * end as STALE.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358392_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load the playlist stored in the given file. If an error occurs, returns null.
     * Any exceptions that are thrown when loading the playlist are caught.
     *
     * @param filePath       the name of the file from which to load the playlist
     * @param maxAgeMillisec maximum age in milliseconds for the playlist to be considered fresh
     * @return the loaded playlist, or <code>null</code> if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisec) {
        Playlist playlist = null;
        // Stored in the field before open so a cancel arriving mid-load can mark this loader
        // cancelled.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before open, and the file's age is measured against this
                // instant.
                long fileTime = System.currentTimeMillis();
                storage.open(this, filePath);
                // A failed load records ERROR_LOADING; a cancelled load returns without touching
                // the status, and onHandleIntent decides what to report.
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMillisec = fileTime - storage.timestamp;
                // A max age of 0 or less turns the check off. With a max age of 86,400,000 and a
                // computed age of 90,000,000, the playlist is STALE and null is returned. A
                // negative age, meaning the loader's timestamp is later than the captured clock,
                // is also STALE.
                if (maxAgeMillisec > 0
                        && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
                    /*
                     * The age of the file is outside of the given range, so do not use the
                     * playlist.
                     */
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reading happens only once the freshness check has passed. The audio service is
                // notified only after FRESH has been recorded.
                playlist = storage.read(this);

                /*
                 * Update the status of the service.
                 */
                updateStatus(PlaylistStatus.FRESH);

                /*
                 * Hand the loaded playlist to the audio service.
                 */
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Needs no service instance: it opens the same preferences file that updateStatus writes and
     * returns UNKNOWN when no status has been stored. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusText = prefs.getString(PREF_STATUS, status.name());
                status = PlaylistStatus.valueOf(statusText);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Called for ACTION_SAVE and after an expand that asks to save. A null playlist, or a null or
     * empty name, ends at once in ERROR_SAVING and an error broadcast. Otherwise the status goes
     * SAVING → SAVED with a saved broadcast, or to ERROR_SAVING if the save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null ||
                fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING has to be recorded before the loader exists, because onDestroy checks it to avoid
        // marking an in-progress save as cancelled.
        updateStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from an earlier load. Because it is kept in the field, a cancel
        // intent can still reach it.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);

                /*
                 * Broadcast this event to all registered clients.
                 */
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sets the in-memory status first, then persists it. commit() writes synchronously, so a
     * readStatus called right after this returns sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        /*
         * Record the status of the manager in the shared preferences so other components can
         * read it.
         */
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0,
                ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS. Each caller sets the status just before
     * calling, for example ERROR_SAVING or CANCELLED_EXPANDING. The file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any ContextWrapper can
     * query it without a running service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it has to exist before any intent is handled; the
        // framework calls onCreate before that happens.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the save is not flagged as
        // cancelled. A running or pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                /* Update the current status. */
                updateStatus(PlaylistStatus.LOADING);

                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty path fails before any loader is created, and the error broadcast
                // carries no file name in that case.
                if (filePath == null || "".equals(filePath)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                // Cancellation is checked after the load returns. It replaces whatever status
                // loadPlaylist recorded with CANCELLED_LOADING and is sent as an error rather than
                // a not-loaded broadcast.
                Playlist playlist = loadPlaylist(filePath, maxAgeMillisec);
                /* If this thread was cancelled, quit now. */
                if (cancelled ||
                        (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load, so a failed or
                        // cancelled load keeps the previous playlist for later expand and save
                        // intents.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filePath);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    // Covers stale, missing and unreadable files. EXTRA_STATUS tells receivers
                    // which one applies: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(loadIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /* Update the current status. */
                updateStatus(PlaylistStatus.EXPANDING);

                // The current playlist is read into a local once, so the null check, the expansion
                // and the error ids all use the same object even if another thread calls
                // setCurrentPlaylist meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String errorPlaylistId = sourcePlaylist.id;
                    Playlist playlist = null;
                    // Each of the four resource ids is resolved with getStringArray, and the
                    // arrays go to expand in this order: files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag counts only when the filename is not empty. A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                            false;
                    // Checked before any expander is built, so a cancel that arrived earlier skips
                    // resource loading entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so onStartCommand or
                            // onDestroy can cancel it mid-expansion. Title, description, subtitle,
                            // image and folder are copied from the source playlist.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            expander.path = sourcePlaylist.folder;
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = sourcePlaylist.title;
                                expander.description = sourcePlaylist.description;
                                expander.subtitle = sourcePlaylist.subtitle;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    /* If this thread was cancelled, quit now. */
                    if (expander == null || !expander.isCancelled()) {
                        // A missing expander, which happens when getResources returned null,
                        // counts as not cancelled. Since playlist is still null in that case, it
                        // ends in ERROR_EXPANDING.
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the source playlist. Only after that is
                            // currentPlaylist replaced by the expanded result.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                Intent expandIntent = new Intent();
                                expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandIntent);
                            }
                            // Saving runs after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, errorPlaylistId);
                        }
                    } else {
                        // The expander reported cancellation, so no result is published and
                        // currentPlaylist keeps the source playlist.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a file name nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /* Update the current status. */
                updateStatus(PlaylistStatus.SAVING);

                // The current playlist, which may be null, is passed straight through; a null
                // playlist makes savePlaylist record ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Ignore this action; it is handled in onStartCommand() instead of here.
                 */
            }
        }
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy with an earlier intent. stopSelf() ends the service, so onDestroy makes
        // its own cancellation pass, and the intent is still handed to super, where onHandleIntent
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

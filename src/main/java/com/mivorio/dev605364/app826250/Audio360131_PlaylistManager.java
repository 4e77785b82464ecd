package com.mivorio.dev605364.app826250;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Loads, expands and saves playlists; the current status is kept in memory and in the
 * shared preferences so that it can be read while the service is not running.
 */
public class Audio360131_PlaylistManager extends IntentService {

    /**
     * This string is both the shared preferences file name and the base of getPrefix(); changing
     * it loses the stored status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Commands -- use these on the Intent constructor.
     */
    // Load a playlist from a file
    private static final String ACTION_LOAD = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager.action.LOAD";
    // Save the current playlist
    private static final String ACTION_SAVE = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager.action.SAVE";
    // Expand the current playlist -- aggregate information is loaded, and track type is mapped
    private static final String ACTION_EXPAND = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager.action.EXPAND";
    // Cancel -- only works if loading, expanding-- then afterwards no success broadcast will be sent
    private static final String ACTION_CANCEL = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager.action.CANCEL";

    /**
     * Parameters - optional, used only under specific conditions
     */
    // Filename for the playlist to be loaded or saved
    private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME";

    // Max age of the playlist to be loaded
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource IDs for track information to be mapped when expanding
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Resource ID for track types, to be mapped when expanding
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Whether to save the playlist after expanding it
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts sent by the service (via LocalBroadcastManager)
     */
    // Broadcast when a playlist is loaded successfully
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast when a playlist is NOT loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast when a playlist is saved
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Broadcast when a playlist is expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast when an error occurs
    private static final String BROADCAST_ERROR = "com.mivorio.dev605364.app826250.Audio360131.PlaylistManager.broadcast.ERROR";

    /**
     * Parameters sent with broadcasts
     */
    // ID of the playlist that was loaded or saved
    private static final String EXTRA_BROADCAST_PARAM_PLAYLIST_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID";

    // Filename of the playlist that was loaded or saved
    private static final String EXTRA_BROADCAST_PARAM_FILENAME = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME";

    // Current playlist status
    private static final String EXTRA_BROADCAST_PARAM_STATUS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS";

    /**
     * Static members
     */
    // The prefix string for this service's actions
    public static String getPrefix() {
        // The prefix matches the action and broadcast strings, which all start with PREFS_NAME
        // plus a dot. The extra keys use a different prefix and do not match.
        return PREFS_NAME + ".";
    }

    // Current playlist for the app, kept statically so it outlives the service
    private static Playlist currentPlaylist = null;

    // Broadcast manager to send local broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Playlist file loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander
    private volatile Playlist.PlaylistExpander expander;

    // Current status, kept in memory
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag that a cancellation has been requested
    private volatile boolean cancelled;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio360131_PlaylistManager() {
        super("Audio360131_PlaylistManager");
    }

    /**
     * Static method to create an Intent that will load a specified playlist. Used internally.
     * 
     * @param context
     *            : context to use for the Intent
     * @param filename
     *            : filename of the playlist to load
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create the intent for load
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio360131_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);

        // Set max age to 0 -> never stale
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Load a playlist
     * 
     * @param filename
     *            : name of the playlist file to load
     * @param maxAgeMillisecs
     *            : maximum age to be loaded (in milliseconds) -- if the file is older than this, it is declared stale
     *            and not loaded; 0 or less means it is never stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Create a new playlist loader
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Current time, in milliseconds
            long now = System.currentTimeMillis();

            // Load the playlist file
            loader.open(this, filename);

            // If the loading operation was cancelled or failed, return null immediately
            if (loader.isCancelled() == true || loader.hasFailed() == true) {
                if (loader.hasFailed() == true) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Get age, in millisecs, of playlist in milliseconds
            long ageMilliSecs = now - loader.timestamp;

            // If a maxAgeMillisecs period is specified and the age is longer than that, then declare stale
            // (otherwise, it's never stale)
            if (maxAgeMillisecs > 0 && ( ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs )) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Playlist is FRESH -- load it and set the status
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first; any
            // other I/O failure becomes ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static method to read the internal status of the service, safely
     * 
     * @param context
     *            : Context wrapper to allow access to getSharedPreferences()
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored in this preferences file.
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // The stored string must be a PlaylistStatus constant name, because valueOf throws for
            // anything else. setStatus stores name(), so renaming a constant breaks values already
            // saved on a device.
            returnStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    /**
     * Static method to force the current playlist to be set externally (e.g., to avoid reloading playlist)
     * 
     * @param thePlaylist
     */
    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    /**
     * Save the specified playlist with the specified filename
     * 
     * @param playlist
     *            : playlist to be saved
     * @param filename
     *            : filename for the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before the save starts; onDestroy checks for it and leaves a save in
        // progress alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Notify receivers
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_BROADCAST_PARAM_FILENAME, filename);
            // The SAVED broadcast carries only the filename, with no playlist ID.
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status and update the stored preference which maintains status
     * 
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is what onDestroy and broadcastError read; the stored copy is what
        // the static readers use.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREFS_KEY_STATUS, status.name());
                // commit() writes synchronously on this worker thread, so the stored status is
                // already updated when the broadcast that follows is sent.
                prefEditor.commit();
            }
        }
    }

    /**
     * 
     * Broadcast an error with the current status; filename and playlist ID are optional (may be null)
     */
    private void broadcastError(String filename, String playlistId) {
        // Prepare a broadcast for an error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Broadcast the status name so the receiver can identify the problem
        broadcast.putExtra(EXTRA_BROADCAST_PARAM_STATUS, status.name());

        // Only send the filename/playlist ID if they're non-null
        if (filename != null) {
            broadcast.putExtra(EXTRA_BROADCAST_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_BROADCAST_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static method to get the current playlist
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * 
     * Static method to read whether the playlist is being expanded, safely
     * 
     * @param context
     *            : Context wrapper to allow access to getSharedPreferences()
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored preference rather than the field, so they work from any
        // component with a context, even when no service instance exists.
        return ( readStatus(context) == PlaylistStatus.EXPANDING );
    }

    /**
     * 
     * Static method to read whether the playlist is being loaded or expanded, safely
     * 
     * @param context
     *            : Context wrapper to allow access to getSharedPreferences()
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return ( current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING );
    }

    /**
     * 
     * Static method to read whether the playlist is being saved or expanded, safely
     * 
     * @param context
     *            : Context wrapper to allow access to getSharedPreferences()
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return ( current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING );
    }

    /**
     * Initialisation after the service starts
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //
        // Get a broadcast manager
        //
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * 
     * Process onDestroy event -- cancel any loader or expander that is still running
     * 
     */
    @Override
    public void onDestroy() {
        //
        // If there is a loader operation in progress, then cancel it.
        // Note: a save in progress is NOT cancelled
        //
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // The state is set directly only while the loader is running or pending, so a
                    // loader that has already finished keeps its final state.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        //
        // Cancel the expander if it's running
        //
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        // Call super destroy
        super.onDestroy();
    }

    /**
     * Main method of the service -- processes commands sent as intents via startService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            // Determine which action was sent
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.LOADING);

                // Load the specified playlist file
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // The default applies only when the extra is absent: 24 * 3600 * 1000 = 86,400,000
                // ms, one day, which still fits in an int. createLoadIntent always passes 0, so
                // its loads never go stale.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

                // A missing filename gets an error broadcast, not PLAYLIST_NOT_LOADED, and the
                // loader is never created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // check for cancellation again (in case of cancellation during loading)
                if (cancelled == true || ( (loader != null) && loader.isCancelled() == true ) || ( (expander != null) && (expander.isCancelled() == true) )) {
                    // A cancel that arrived during loading replaces the LOADED or NOT_LOADED
                    // broadcast with an error broadcast whose status is CANCELLED_LOADING, even if
                    // a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If the playlist was loaded successfully, then prepare a broadcast
                if (loadedPlaylist != null) {
                    // Notify receivers
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load, and before the
                        // broadcast, so receivers calling getCurrentPlaylist() see the new
                        // playlist. A failed load keeps the previous one.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_BROADCAST_PARAM_FILENAME, filename);
                        broadcast.putExtra(EXTRA_BROADCAST_PARAM_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Prepare a broadcast for an error

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported cancelled.
                    broadcast.putExtra(EXTRA_BROADCAST_PARAM_STATUS, status.name());
                    broadcast.putExtra(EXTRA_BROADCAST_PARAM_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            //
            // Action to map all the track types
            //
            else if (ACTION_EXPAND.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.EXPANDING);

                // Get a reference to the current playlist, to be used in various ways
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                String filename = null;
                Playlist expandedPlaylist = null;
                boolean saveAfter = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    //
                    // Extract the constructor parameters from the intent
                    //
                    int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                    // An empty filename turns off saving after expansion. A null filename is not
                    // caught here, but savePlaylist rejects it with ERROR_SAVING.
                    saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING,
                            false);
                    //
                    // If a cancellation has been requested, then avoid expanding the playlist
                    //
                    if (cancelled == true) {
                        // This check happens before any resources are read, so a cancel that
                        // arrived earlier skips the expansion entirely.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        //
                        // Get a handle to the resources and construct the map
                        //
                        Resources res = getResources();
                        if (res != null) {
                            //
                            // Construct a playlist expander instance
                            //
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            expander.path = playlist.folder;
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                // All four resource IDs must be supplied; the default of 0 is not
                                // a valid resource ID, and getStringArray throws
                                // Resources.NotFoundException for it.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                //
                                // Set the info lists from playlist
                                //
                                expander.tracks = playlist.tracks;
                                expander.trackDetails = playlist.trackDetails;
                                expander.trackGroups = playlist.trackGroups;
                                expander.trackExtras = playlist.trackExtras;
                                //
                                // Map the track types using the aggregate playlist mapping/expansion function
                                //
                                expandedPlaylist = expander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                } else {
                    // No current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist ID.
                    broadcastError(null, null);
                    return;
                }
                // check for cancellation again (in case of cancellation during expanding)
                if ( (expander != null) && (expander.isCancelled() == true) ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // If the playlist was expanded successfully, then set status flag and prepare a broadcast
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify receivers
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // receivers read the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_BROADCAST_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfter == true) {
                        // Saving runs after the EXPANDED broadcast, and its status (SAVING, then
                        // SAVED or ERROR_SAVING) overwrites EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Set a flag and prepare a broadcast for an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            //
            // Action to save the current playlist
            //
            else if (ACTION_SAVE.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            }
            //
            // Action to cancel the current operation
            //
            else if (ACTION_CANCEL.equals(action)) {
                // Ignore -- handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand method is called by startService intent, BEFORE onHandleIntent is launched and it's used to
     * handle cancellation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //
        // Process cancel command -- set the flag and deal with the loader
        //
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread while onHandleIntent works through one
                // queued intent at a time on the worker thread, so a cancel must set this volatile
                // flag here to be seen during a running load or expand.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super so it gets queued like any other, but
        // onHandleIntent ignores ACTION_CANCEL; all cancel work has already been done above on the
        // calling thread.
        return super.onStartCommand(intent, flags, startId);
    }
}

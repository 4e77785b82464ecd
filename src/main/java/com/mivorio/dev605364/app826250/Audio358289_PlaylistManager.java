/*
 * Loads, expands and saves one shared playlist in response to LOAD, EXPAND, SAVE and CANCEL
 * intents whose actions start with getActionPrefix(). Queued intents run on the IntentService
 * worker thread one at a time through onHandleIntent, while CANCEL is acted on at once in
 * onStartCommand by flagging and cancelling the current loader or expander. Each step records a
 * PlaylistStatus through setStatus, which keeps it in a field and persists it so static helpers
 * such as isLoading can read it from any context. Results go out as local broadcasts, and the
 * playlist itself stays in a static field.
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

public class Audio358289_PlaylistManager extends IntentService
{

    /**
     * IntentService needs a worker thread name. Status starts as UNKNOWN in memory only; the
     * persisted value read by getStatus stays whatever an earlier instance wrote until setStatus
     * runs.
     */
    public Audio358289_PlaylistManager()
    {
        super("Audio358289_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * MAX_AGE is set to 0, which turns off the age check in loadPlaylist, so a file loaded through
     * this intent is never reported STALE however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD");
        intent.setClass(context, Audio358289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, with status set to match. A
     * plain cancel leaves the status at LOADING, and onHandleIntent then turns it into
     * CANCELLED_LOADING. A new loader is stored in playlistFile before use so onStartCommand and
     * onDestroy can cancel it from the main thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistFile;
        if (loader != null)
        {
            try
            {
                // now is sampled before open, so the time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    playlist = null;
                    if (playlistFile.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else
                {
                    long age = now - playlistFile.timestamp;
                    // A maxAgeMillis of 0 or less skips the check. Otherwise a timestamp in the
                    // future (negative age) also counts as stale. Example: with the 86,400,000 ms
                    // default and a file stamped 25 hours ago, age is 90,000,000, which is over
                    // the limit, so the result is STALE and nothing is read.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else
                    {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told as soon as the status is FRESH; onHandleIntent
                        // makes this playlist current and broadcasts it afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this handler has to come
                // before the general one to give a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so the result reflects the last setStatus of any instance of this
     * service, even one already destroyed. It returns UNKNOWN when there is no STATUS key. Within
     * this class the key is written only by setStatus using name(), so valueOf gets a constant
     * name; any other string would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Every action and broadcast string here is this prefix plus a suffix, and an incoming action
     * must match exactly to be handled.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, so a caller waiting on a load also waits out an expansion;
     * isSavingOrExpanding groups it with SAVING instead.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Supplies the playlist that a later EXPAND or SAVE intent will use; a successful LOAD or
     * EXPAND replaces it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The save needs a non-null playlist and a non-empty filename. Bad input and an IOException
     * both fall through to ERROR_SAVING and an error broadcast carrying the filename. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename, then returns before that error tail.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before playlistFile is replaced by the writer, and onDestroy leaves
            // playlistFile alone while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds later broadcasts, and the stored name feeds getStatus. commit writes
     * synchronously on this worker thread, so the new value is stored by the time this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller sets the status first to report the right
     * cause. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcasts use this manager, so they reach only receivers registered in this app's
        // process. onCreate runs before any onHandleIntent, so the broadcaster is ready by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save playlistFile holds the writer, and the status check keeps that save from
        // being marked cancelled. A load that is still running or pending is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // An intent whose action matches none of the three branches, CANCEL included once
        // onStartCommand has handled it, falls through and does nothing.
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is persisted first so isLoading reports true while the file is read. A
                // null or empty filename skips the load and ends with ERROR_LOADING and an error
                // broadcast.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // The cancelled flag and a cancelled loader or expander each report
                    // CANCELLED_LOADING, even when a playlist was actually read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled()))
                    {
                        if (loaded != null)
                        {
                            if (loaded != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The playlist becomes current before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see it.
                                currentPlaylist = loaded;
                                loadedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // EXPANDING is persisted before anything is checked, so isExpanding and isLoading
                // report true for the whole step. With no current playlist it ends as
                // ERROR_EXPANDING, and the broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each of the four ids must name a string-array resource. The default 0 names
                    // none, and getStringArray throws Resources.NotFoundException for such an id.
                    int filesResId = intent.getIntExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra is null, which passes this check, so
                    // saveAfterExpanding can be true and savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    Playlist expanded;
                    // A CANCEL received before this point stops the step before any work and
                    // reports CANCELLED_EXPANDING with the playlist id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is stored in the field before expand runs so
                            // onStartCommand and onDestroy can cancel it while it works. It takes
                            // the playlist's id, title, folder, artist, image URL, album and
                            // genre, and it uses the four arrays as track data.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            expander.path = playlist.folder;
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.album = playlist.album;
                                playlistExpander.genre = playlist.genre;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // A cancel during expand is checked before the result is used, so whatever
                    // build returned is dropped and currentPlaylist keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // As in LOAD, the expanded playlist becomes current before the
                            // broadcast.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The optional save runs right after on the same worker thread, so the
                        // status moves from EXPANDED to SAVED or ERROR_SAVING, and PLAYLIST_SAVED
                        // or ERROR follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVE uses whatever currentPlaylist holds at this moment, which an earlier queued
                // LOAD or EXPAND may have replaced. A null playlist or a missing filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent is delivered, before it is queued.
        // CANCEL therefore reaches the loader or expander that onHandleIntent is busy with,
        // instead of waiting behind it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf with no start id asks the service to stop even if other intents are still
            // queued. super still queues CANCEL itself, which onHandleIntent then ignores.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String STATE_PREFS = "com.mivorio.dev605364.app826250.Audio358289.PlaylistManager";
    /**
     * Written on the main thread and read on the worker, hence volatile. Nothing in this class
     * resets it, so once set, every later LOAD or EXPAND on this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the loader during LOAD and the writer during SAVE. It is volatile because the
     * main-thread callbacks read it to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile PlaylistStatus status;

    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
}

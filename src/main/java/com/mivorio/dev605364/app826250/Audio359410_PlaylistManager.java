/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-app local broadcasts. Every step records a PlaylistStatus
 * twice: in a volatile field, and under the "STATUS" key of a private SharedPreferences file, so
 * the static readStatus and is… checks can ask for progress from any ContextWrapper. A successful
 * load or expand stores its playlist in the static currentPlaylist, which later expand and save
 * requests read. Cancel intents are acted on in onStartCommand on the main thread, which flags the
 * loader and expander that the worker thread is using.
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

public class Audio359410_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.ERROR";
	/**
	 * Static, so it outlives a single service instance; the worker thread writes it after a
	 * successful load or expand, and expand and save requests read it back.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    /**
     * With its trailing dot dropped, this also names the SharedPreferences file that readStatus
     * and setStatus share, e.g. "…PlaylistManager." becomes "…PlaylistManager".
     */
    public static String getPrefix() {
        return "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.";
    }
	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
    /**
     * Reads the persisted status, not the volatile field, so it needs no running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
	private static final String ACTION_LOAD = "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILENAME = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing shown clears it, so later requests on the same instance also end as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Held in fields so onStartCommand and onDestroy can reach whichever loader or expander the
	 * worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
     * that extra gets 86400000 ms (24 hours) from onHandleIntent's default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio359410_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
	/**
	 * Opens the file to get its timestamp before deciding whether to read the body. Example:
	 * maxAge 86400000 and a file written 90000000 ms ago gives an age above the limit, so STALE
	 * and null; a future timestamp (negative age) is also stale, and maxAge 0 accepts any age. A
	 * null result means stale, failed, cancelled or missing, and the status says which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // Taken before open, so time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
				// If the loader was cancelled during open, neither branch sets a status; LOADING
				// stays and onHandleIntent reports the cancel.
				if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it as
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException, so a missing file gives NOT_FOUND rather
				// than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast; success sends PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist value, String filename) {
		if (value == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a cancel arriving now targets this save; onDestroy leaves
		// it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(value);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has been saved
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * commit() writes synchronously, so readStatus already returns the new value by the time any
	 * broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	/**
	 * Carries whatever status setStatus stored last, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The name is given to the worker thread.
	 */
	public Audio359410_PlaylistManager() {
		super("Audio359410_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is in the middle of a save is not marked cancelled, so teardown does not
		// flag a write in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 24 hours; createLoadIntent always passes 0, which turns
				// the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load returns, so a cancel that arrived during reading drops
				// the result and broadcasts CANCELLED_LOADING instead of LOADED.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (result != null) {
                    if (result != null) {
						// Broadcast playlist loaded
						Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        setCurrentPlaylist(result);
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
				} else {
					// EXTRA_STATUS tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING as set in loadPlaylist.
					Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra(EXTRA_STATUS, status.name());
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works on whatever the last load or expand left as current, or whatever
				// setCurrentPlaylist stored.
				final Playlist p = getCurrentPlaylist();
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                final String playlistId = p.id;
				// A missing resource id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the flag and a non-empty filename; a null filename
				// passes this test, and savePlaylist then records ERROR_SAVING.
				final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist result = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
				} else if (p != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander takes the source playlist's id, title, folder, index,
						// shuffle, repeat and position, so the built playlist keeps the playback
						// state.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						expander.path = p.folder;
						if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.currentIndex = p.currentIndex;
                            expander.shuffleMode = p.shuffleMode;
                            expander.repeatMode = p.repeatMode;
                            expander.playbackPosition = p.playbackPosition;
                            // The four string arrays are handed over together; expand followed by
                            // build produces a new Playlist.
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel from onStartCommand during expansion and discards any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist from before expansion (p), while
                    // currentPlaylist becomes the expanded result.
                    AudioService.onPlaylistExpanded(p);
                    if (result != null) {
						// Broadcast playlist expanded
						Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(result);
                        expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
					// The save runs on the same worker thread after the expanded broadcast and
					// sends its own SAVED or error broadcast.
					if (saveAfter)
						savePlaylist(result, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or no filename.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}

/*
 * Handles playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts and a status kept both in a volatile
 * field and in shared preferences. A load reads a named file through a loader, treats it as stale
 * when it is older than the requested age, and stores the result in the static current playlist.
 * An expand builds a fuller playlist from four string-array resources, replaces the current one
 * and can save it. A save writes the current playlist to a file. Expand and save both act on the
 * current playlist, so a load or setCurrentPlaylist call must come first. Cancel requests are
 * caught in onStartCommand on the main thread, so they reach the work already running.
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

public class Audio360125_PlaylistManager extends IntentService {
	/**
	 * Extra keys are this prefix plus one of the short names below, so senders and readers must
	 * both add it; it is not the same string as ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev605364.app826250.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String EXTRA_FILENAME = "FILENAME";
	static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "STATUS";
	static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; checked after a load returns and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so other components can fetch the playlist through the getter after the loaded or
	 * expanded broadcast, which carries only the id.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio360125_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A max age of zero turns off the staleness check in loadPlaylist; an intent without this
	 * extra would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio360125_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || 
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || 
				playlistStatus == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * Reads the status written by setStatus, so other components can query it without binding to
	 * the service; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev605364.app826250.Audio360125.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public Audio360125_PlaylistManager() {
		super("Audio360125_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs requests one by one on its worker thread, so a queued cancel would
		// only be seen after the current request ends; flagging the loader and expander here lets
		// running work notice it at once.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one created by savePlaylist and is left alone; a load or
		// expansion that is still pending or running is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				// Falls back to 86400000 ms, one day, when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a cancelled request
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers can fetch the playlist
							// through the getter as soon as they get its id.
							Audio360125_PlaylistManager.currentPlaylist = playlist;
							
							newIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING if the loader was cancelled.
						newIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistFile = Audio360125_PlaylistManager.currentPlaylist;
				if (playlistFile == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistFile.id;
				// The caller must supply all four array ids; the arrays are passed together to the
				// expander.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				// An empty filename turns saving off even when the flag is set.
				boolean saveAfterExpanding = ("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_PREFIX + 
						EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylistFile = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistFile.id);
					return;
				} else if (playlistFile != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistFile.id, playlistFile.title);
						// The expander copies the folder and metadata of the current playlist, so
						// the built playlist keeps them.
						expander.path = playlistFile.folder;
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = playlistFile.description;
							expander.imageUrl = playlistFile.imageUrl;
							expander.author = playlistFile.author;
							expander.link = playlistFile.link;
							
							expandedPlaylistFile = expander.expand(filenames, 
									titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancelled expander takes precedence over a successful build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylistFile != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Tell AudioService that the current playlist has been expanded.
					AudioService.onPlaylistExpanded(playlistFile);

					if (expandedPlaylistFile != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio360125_PlaylistManager.currentPlaylist = expandedPlaylistFile;
						
						newIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, expandedPlaylistFile.id);
						
						broadcaster.sendBroadcast(newIntent);

					}
					// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, and
					// a saved or error broadcast follows the expanded one.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylistFile, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this request is handled; a null playlist
				// or an empty filename ends as ERROR_SAVING.
				Playlist playlistToSave = Audio360125_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file opens without failure or cancellation and is fresh
	 * enough; otherwise returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before open, so the age is measured from when this request
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillisecs = currentTimeMillis - loader.timestamp;
					// Example: a max age of 86400000 and a timestamp two days old give an age of
					// 172800000, so the status is STALE and nothing is read; a future timestamp
					// gives a negative age and is also STALE; a max age of 0 skips this test.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays true unless save returns normally, so a rejected argument or an IOException both
		// end in ERROR_SAVING.
		boolean error = true;
		// "".endsWith(filename) is true only for an empty filename, so this requires a non-null,
		// non-empty name.
		if (playlist != null && filename != null && !("".endsWith(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a later cancel or onDestroy sees this save loader
			// rather than an earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);

					newIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(newIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status already set, so callers set the error status before calling this; the
		// filename and id are added only when non-null.
		newIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(newIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// Persist the status so that other components can read it.
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev605364.app826250.Audio360125.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so the stored value is in
				// place before any broadcast that follows.
				editor.commit();
			}
		}
	}
}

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio360129_PlaylistManager extends IntentService {
	// Broadcast actions
	public static String getActionPrefix() {
		// Return package and class name followed by '.'
		return "com.mivorio.dev605364.app826250." + "Audio360129.PlaylistManager" + ".";
	}

	/**
	 * Receivers register for these actions; each name is the class prefix plus a suffix, so
	 * changing getActionPrefix renames every broadcast at once.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Intent actions
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Intent extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by ACTION_LOAD. When absent the load uses one day (86400000 ms), and a value <= 0
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives each short-lived service instance. LOAD and EXPAND replace it before
	 * their success broadcast, so receivers calling getCurrentPlaylist see the new value.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Only this instance sees this copy; other code reads the status
	 * from SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * The action prefix without its trailing '.', which gives
	 * "com.mivorio.dev605364.app826250.Audio360129.PlaylistManager".
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREFS_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;

	public Audio360129_PlaylistManager() {
		super("Audio360129_PlaylistManager");
	}

	/**
	 * Max age 0 turns the age check off, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio360129_PlaylistManager.ACTION_LOAD, null, context, Audio360129_PlaylistManager.class);
		intent.putExtra(Audio360129_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio360129_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, a missing file, an I/O error or a stale result. A failed
	 * load sets ERROR_LOADING; after a cancelled one the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Start the loading
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading did not complete
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Load was successful
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000, a timestamp 2 days old gives age
					// 172800000, so the status is STALE. A negative age (timestamp in the future)
					// also counts as stale unless the check is off.
					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Playlist too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns the current status of the manager.
	 * Note that the status is stored in SharedPrefs so is accessible
	 * across multiple instances.
	 * @return The current PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The status is stored in SharedPreferences, so static callers without a service instance
		// can read it. The stored string must be a current PlaylistStatus name, because valueOf
		// throws on any other name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename does not touch storage. It reports ERROR_SAVING
	 * with an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify the Activity that the Playlist has been saved
				Intent result = new Intent();
				result.setAction(Audio360129_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(Audio360129_PlaylistManager.EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(result);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Sets the field and the preference together. commit() writes synchronously, so getStatus in
	 * another component sees the new value at once. Callers set the status before broadcastError,
	 * because the broadcast carries it in EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A null filename or playlistId is left out of the broadcast rather than sent as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify the Activity of the error
		Intent result = new Intent();
		result.setAction(Audio360129_PlaylistManager.ACTION_BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(Audio360129_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(Audio360129_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(Audio360129_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(result);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns TRUE if the Playlist is expanding, otherwise FALSE.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns TRUE if the Playlist is loading or expanding, otherwise FALSE.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns TRUE if the Playlist is saving or expanding, otherwise FALSE.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loader running in this Service
		// Unless we are about to save a new/expanded Playlist
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel any expander running in this Service
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent, and this method ignores it.
		if (intent == null)
			return;
		
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Maximum acceptable age of the loaded Playlist (in milliseconds), one day by default
			// Maximum age is ignored if <= 0
			// If the Playlist exceeds the maximum age, it will be ignored
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
			// cancelled is only ever set, never cleared. Once CANCEL arrives, any later LOAD or
			// EXPAND on this instance reports cancellation.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Loading has been cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				// Playlist could not be loaded
				// Notify the Activity of the error
				Intent result = new Intent();
				result.setAction(Audio360129_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
				result.putExtra(Audio360129_PlaylistManager.EXTRA_STATUS, status.name());
				result.putExtra(Audio360129_PlaylistManager.EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(result);
				return;
			}
			if (playlist != null) {
				// Notify the Activity that the Playlist has been loaded
				Intent result = new Intent();
				result.setAction(Audio360129_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				result.putExtra(Audio360129_PlaylistManager.EXTRA_FILENAME, filename);
				result.putExtra(Audio360129_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(result);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND works on whatever an earlier LOAD or setCurrentPlaylist left behind. With
			// none, it reports ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
	            // Captured before expansion so error broadcasts still carry the original id.
	            String playlistName = playlist.id;
	            Playlist expandedPlaylist;

	            // Each id defaults to 0, and Resources.getStringArray throws for an id that does
	            // not exist, so callers must supply all four.
	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                
                boolean saveAfterExpanding = false;
                // A missing filename still passes this check. savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(saveFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

	            if (cancelled) {
	                // Expanding has been cancelled
	                expandedPlaylist = null;
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlist.id);
	                return;
	            } else {
					expandedPlaylist = null;
					if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                    if (expander != null) {
		                        String[] filenames = res.getStringArray(filesResId);
		                        String[] titles = res.getStringArray(titlesResId);
		                        String[] descriptions = res.getStringArray(descriptionsResId);
		                        String[] trackTypes = res.getStringArray(trackTypesResId);
		                        // Copy the path settings of the current Playlist to the expander
		                        expander.path = playlist.folder;
		                        expander.basePathType = playlist.basePathType;
		                        expander.imageUrl = playlist.imageUrl;
		                        expander.artworkPathType = playlist.artworkPathType;
		                        expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
		                    }
						}
					}
	            }
	            if (expander != null && expander.isCancelled()) {
                    // Expanding has been cancelled
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistName);
					return;
				}
	            if (expandedPlaylist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	AudioService.onPlaylistExpanded(playlist);
					// Notify the Activity that the Playlist has been expanded
					if (expandedPlaylist != null) {
						Intent result = new Intent();
						result.setAction(Audio360129_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before the optional save, so receivers
						// and the save both use the expanded playlist.
						currentPlaylist = expandedPlaylist;
						result.putExtra(Audio360129_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(result);
					}
					// If desired, save the expanded Playlist
					if(saveAfterExpanding) {
					    savePlaylist(expandedPlaylist, saveFilename);
					}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistName);
	            }
			} else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Are we being asked to cancel
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel any loader/expander running in this Service
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// CANCEL is still queued by the superclass, but onHandleIntent has no branch for it, so it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}

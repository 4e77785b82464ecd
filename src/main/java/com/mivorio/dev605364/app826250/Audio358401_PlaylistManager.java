/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each step in
 * two ways: as a status name written to private shared preferences and as local broadcasts.
 * onHandleIntent dispatches on the intent action. LOAD opens a file through a PlaylistLoader and
 * checks its age. EXPAND builds a new playlist from four string-array resources plus the static
 * current playlist. SAVE writes the current playlist to a file. Cancel intents are handled on the
 * main thread in onStartCommand, which sets volatile flags and loader or expander states that the
 * worker checks after each long step. The static currentPlaylist carries results from one intent
 * to the next and is readable through static accessors.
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

public class Audio358401_PlaylistManager extends IntentService {

	/**
	 * PREFIX also names the shared preferences file that holds the status, so the static readers
	 * and updateStatus must use the same value.
	 */
	private static final String PREFIX = "com.mivorio.dev605364.app826250.Audio358401.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev605364.app826250.PlaylistManager.extra";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String STATUS_KEY = "STATUS";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

	static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	
	/**
	 * Replaced by every load and save. It is volatile because onStartCommand and onDestroy run on
	 * the main thread and write its state while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a single intent or service instance. It is set by a successful load,
	 * a successful expand or setCurrentPlaylist, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefix() {
		return PREFIX + ".";
	}
	
	/**
	 * In-memory copy of the last value given to updateStatus; broadcasts read this copy rather
	 * than the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio358401_PlaylistManager() {
		super("Audio358401_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
	 * maxAgeMs > 0. Without the extra, the one-day default applies instead.
	 */
	static Intent createLoadIntent(Context ctx, String feedPreferences) {
		Intent i = new Intent(ACTION_LOAD);
		i.setClass(ctx, Audio358401_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, feedPreferences);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. Stored values come from name() in updateStatus, so
	 * valueOf gets a real constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				statusValue = PlaylistStatus.valueOf(status);
			}
		}
		return statusValue;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The field is set before the preference so that later broadcasts carry the new value. commit
	 * writes synchronously, so a readStatus call made after this returns sees the new status.
	 */
	private void updateStatus(PlaylistStatus newValue) {
		this.status = newValue;
		SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newValue.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect even while
		// onHandleIntent is busy with an earlier intent. The cancel intent is still passed to
		// super and queued, and onHandleIntent ignores it.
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
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// If we're in SAVING state, let it be
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isPending() || loader.isRunning())) {
			// A save also runs through loader, so in SAVING state the loader is left alone and the
			// write can finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoading reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				String feedPreferences = i.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 86400000 ms, which is one day.
				long maxAgeMs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (feedPreferences == null || "".equals(feedPreferences)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(feedPreferences, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(feedPreferences, maxAgeMs);
				
				// Checked after loading. A cancel flag, including one left on an expander by an
				// earlier EXPAND, discards a loaded playlist without touching currentPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(feedPreferences, null);
					return;
				}
				
				// The status extra tells receivers why nothing loaded, for example NOT_FOUND,
				// STALE or ERROR_LOADING.
				if (playlist == null) {
					Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					b.addCategory(Intent.CATEGORY_DEFAULT);
					b.putExtra(EXTRA_STATUS, status.name());
					b.putExtra(EXTRA_FILENAME, feedPreferences);
					broadcaster.sendBroadcast(b);
					return;
				}
				
				if (playlist != null) {
					Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_LOADED);
					b.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					b.putExtra(EXTRA_FILENAME, feedPreferences);
					b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(b);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist input = getCurrentPlaylist();
				if (input == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured so that error broadcasts sent after expansion still name the input
				// playlist.
				String playlistId = input.id;
				
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename)
						&& i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist output = null;
				if (cancelled) {
					// Stops here without expanding
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, input.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expand runs, so onStartCommand and onDestroy
						// can cancel it mid-run.
						this.expander = new Playlist.PlaylistExpander(input.id, input.title);
						this.expander.path = input.folder;
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = input.author;
							expander.imageUrl = input.imageUrl;
							expander.description = input.description;
							expander.link = input.link;
							
							output = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				} 
				
				// Even when expansion returned a playlist, a cancel discards it and
				// currentPlaylist keeps the input.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (output != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the input playlist, not the expanded output.
					AudioService.onPlaylistExpanded(input);
					if (output != null) {
						Intent b = new Intent();
						b.setAction(BROADCAST_PLAYLIST_EXPANDED);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded output replaces the input as the current playlist before
						// receivers are told.
						currentPlaylist = output;
						b.putExtra(EXTRA_PLAYLIST_ID, output.id);
						broadcaster.sendBroadcast(b);
					}
					
					if (saveAfterExpand) {
						// Runs on the same worker thread after the EXPANDED broadcast, so the
						// stored status moves on to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(output, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	private void savePlaylist(Playlist input, String filename) {
		if (input == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so onDestroy checks this loader. The SAVING exemption there
		// keeps it from being cancelled.
		loader = new Playlist.PlaylistLoader(input);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent b = new Intent();
			b.setAction(BROADCAST_PLAYLIST_SAVED);
			b.addCategory(Intent.CATEGORY_DEFAULT);
			b.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(b);
		} catch (IOException e) {
			// Only IOException is caught here; any other exception escapes onHandleIntent.
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status extra comes from the in-memory field, so callers call updateStatus first.
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			b.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(b);
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, with the status set to match. If
	 * reading the header is cancelled, the status stays LOADING; if it fails, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String feedPreferences, long maxAgeMs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		
		try {
			// Read before open, so the time spent opening does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.open(this, feedPreferences);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			
			// For example, with maxAgeMs = 86400000 and a timestamp 90000000 ms before now, delta
			// is 90000000, which exceeds the limit, so the result is STALE. A timestamp in the
			// future gives a negative delta and is also treated as stale.
			long originTime = loader.timestamp;
			long delta = now - originTime;
			if (maxAgeMs > 0 && (delta < 0 || delta > maxAgeMs)) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			
			result = loader.read(this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to be
			// reported as NOT_FOUND.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String ACTION_EXPAND = Audio358401_PlaylistManager.PREFIX + ".action.EXPAND";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	private static final String ACTION_CANCEL = Audio358401_PlaylistManager.PREFIX + ".action.CANCEL";
	private static final String ACTION_SAVE = Audio358401_PlaylistManager.PREFIX + ".action.SAVE";
	/**
	 * Volatile for the same reason as loader. It is kept after an expansion, so a later LOAD also
	 * checks its cancelled state.
	 */
	private volatile Playlist.PlaylistExpander expander;

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Also true during EXPANDING, because an expansion can end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}

/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread, reports each
 * outcome by local broadcast, and keeps a PlaylistStatus in SharedPreferences that other
 * components can poll. onHandleIntent dispatches on the action: LOAD reads a file through
 * PlaylistLoader into the static currentPlaylist, EXPAND builds a new playlist from string-array
 * resources through PlaylistExpander and can then save it, and SAVE writes currentPlaylist out.
 * Cancel requests are seen in onStartCommand on the main thread and set volatile flags that the
 * worker checks between steps. Status is always written before the matching broadcast is sent.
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

public class Audio358293_PlaylistManager extends IntentService {
	private static final String KEY_PREFIX = getKeyPrefix();
	private static final String EXTRA_PREFIX = "com.mivorio.dev605364.app826250.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev605364.app826250.Audio358293.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private final static String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private final static String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";  
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Shared by loading and saving; volatile because the worker assigns it while onStartCommand
	 * and onDestroy read and cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo; 
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel request on the main thread and read by the worker after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives each service instance; replaced only after a successful load or expand
	 * and read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public static String getKeyPrefix() {
		return "com.mivorio.dev605364.app826250.Audio358293.PlaylistManager."; 
	} 

	public Audio358293_PlaylistManager() {
		super("Audio358293_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left untouched, so only a load in progress is
		// marked cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null) {
				if (playlistIo.isRunning() || playlistIo.isPending())
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs before the intent joins the work queue, so it reaches the job the worker is
			// busy with; the intent still goes to super and later reaches onHandleIntent, where it
			// does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null)
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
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
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms; createLoadIntent sends 0,
				// which turns the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because a cancelled open also returns null, and this
				// reports CANCELLED_LOADING instead of the not-loaded broadcast.
				if (cancelled || (playlistIo != null && playlistIo.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Status holds the reason set by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING. It stays LOADING if open was cancelled.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);  
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);        
					return;
				} 
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);  
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so a receiver calling getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);        
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist result = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					String sourceId = playlist.id;
					
					// All four array IDs must be supplied; with the default 0, getStringArray
					// throws Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a filename: an empty string forces false, and a missing one
					// still lets the flag through, so savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander keeps the source id and title and is stored in the
							// field before expanding so a cancel request can stop it midway;
							// folder and metadata are copied from the source.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							playlistExpander.path = playlist.folder;
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.genre = playlist.genre;
								result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} 							
						}
					}					
					// Cancellation is tested before the null result so a cancelled expand that
					// produced nothing reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
						return;
					} else if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
						return;
					} 
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the source playlist, not the expanded result.
					AudioService.onPlaylistExpanded(playlist);
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);  
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Swapped before the broadcast and before saving, so receivers and the
						// save both see the expanded playlist.
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcastIntent);        
						if (saveAfterExpanding)
							savePlaylist(result, filename);						 
					}
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or no filename, savePlaylist turns this into
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the stored status so any component can check progress without a service instance;
	 * UNKNOWN when nothing has been written. valueOf needs the stored text to be an enum name,
	 * which setStatus always writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences stored = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (stored != null) {
			if (stored.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(stored.getString(PREF_STATUS
						, PlaylistStatus.UNKNOWN.name()));
		}
		return result; 
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio358293_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends the status field as it stands, so callers set the failure status first and the
	 * receiver learns why.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);  
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);        
	}
	
	/**
	 * Returns the playlist only when the file opens and is fresh; otherwise null, with the status
	 * saying why: ERROR_LOADING, STALE, NOT_FOUND, or still LOADING when the open was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo == null)
			return result;
		try {
			// Taken before opening so the age is measured from when the request started, not after
			// the file work.
			long now = System.currentTimeMillis(); 
			playlistIo.open(this, filename);
			if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
				if (playlistIo.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			long fileAge = now - playlistIo.timestamp;
			// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, fileAge exceeds the
			// limit and the file is STALE; a timestamp in the future gives a negative age, which
			// is also stale. Zero or negative maxAgeMillis skips the check.
			if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = playlistIo.read(this); 
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (!(playlist == null) && !(filename == null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader with one wrapping this playlist; because status is
			// SAVING, onDestroy will not cancel it.
			playlistIo = new Playlist.PlaylistLoader(playlist);
	
			if (playlistIo == null)
				return;
			try {
				playlistIo.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);  
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);        
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory field and the stored copy in step; commit writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences stored = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (stored != null) {
			SharedPreferences.Editor editor = stored.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
			    editor.commit();
			}
		}
	}

	/**
	 * Builds a LOAD request whose max age of 0 accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358293_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}		
}

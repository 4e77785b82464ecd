/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each stage is written as a status name into a
 * private SharedPreferences file, so the static getStatus, isLoading, isSaving and isExpanding
 * helpers can report progress to other components without the service instance. Load reads a file
 * through a Playlist.PlaylistLoader and may reject it as stale. Expand builds a new playlist from
 * the static currentPlaylist plus four string-array resources and can then save it. Cancel intents
 * are caught in onStartCommand on the main thread, which sets volatile flags that the worker
 * checks after its steps.
 */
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
 * {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio359404_PlaylistManager extends IntentService
{
	/**
	 * Built by calling the static getPrefix() during class initialisation; it returns a constant,
	 * so the order of these fields does not matter.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Status persists under this file and key across service instances, which is what lets the
	 * static status queries work when no service is running.
	 */
	private static final String SP_FILENAME = "com.mivorio.dev605364.app826250.Audio359404.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance: load and expand replace it on success, expand
	 * reads it as the base, save writes it out, and setCurrentPlaylist lets callers set it
	 * directly.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio359404_PlaylistManager()
	{
		super("Audio359404_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness test in loadPlaylist, which only applies when maxAgeMillis
	 * > 0; without this extra, onHandleIntent would fall back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio359404_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever the file is stale, missing, cancelled, failed or unreadable, and in
	 * each case leaves the reason in status for the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so the age is measured from when the request
				// started rather than after the file is read.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the limit and the result is STALE with no playlist; a
					// timestamp in the future gives a negative age and is also stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored; a stored name that matches no
	 * PlaylistStatus constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(SP_STATUS))
		{
			status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; on success the
	 * early return keeps the error path at the end from running.
	 */
	private void savePlaylist(final Playlist playlist,
	                          final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here means onDestroy sees the saving loader, which it leaves alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a status read by another component right after this call
	 * already sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sp = getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(SP_STATUS, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the specific error status
	 * before calling this.
	 */
	private void broadcastError(final String filename,
	                            final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand may end in a save.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted; otherwise a running or pending loader is marked
		// cancelled directly through its state field.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel from any of the three sources overrides whatever status
					// loadPlaylist set and turns the result into CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Post a broadcast indicating loaded playlist.
								Intent loadBroadcast = new Intent();
								loadBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadBroadcast.putExtra(EXTRA_FILENAME, filename);
								loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadBroadcast);
							}
						}
						else
						{
							// Post a broadcast indicating unable to load playlist.
							Intent loadBroadcast = new Intent();
							loadBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason left by loadPlaylist, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							loadBroadcast.putExtra(EXTRA_STATUS, status.name());
							loadBroadcast.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(loadBroadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist base = currentPlaylist;
				if (base != null)
				{
					final String baseId = base.id;
					// A resource id that is not supplied defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The cancel flag is checked before any resources are read, so a cancelled
					// service does no expansion work.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else
					{
						if (base != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expander = new Playlist.PlaylistExpander(base.id, base.title);
								expander.path = base.folder;
								if (expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);

									expander.title = base.title;
									expander.description = base.description;
									expander.imageUrl = base.imageUrl;
									expander.source = base.source;
									// The four arrays are passed to the expander side by side, and
									// the title, description, image and source are copied from the
									// base playlist.
									playlist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so an expander cancelled mid-way
					// reports CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the base playlist, and only then is
						// currentPlaylist replaced by the expanded one.
						AudioService.onPlaylistExpanded(base);
						if (playlist != null)
						{
							// Post a broadcast indicating expanded playlist.
							Intent expandBroadcast = new Intent();
							expandBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(expandBroadcast);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Writes whatever currentPlaylist holds when this intent is handled, which may be
				// a playlist set earlier by load, expand or setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,
	                          int flags,
	                          int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches a worker
		// that is busy. cancelled is never reset, so later load and expand intents handled by this
		// instance also report cancellation. The cancel intent is still passed to super and
		// queued, and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

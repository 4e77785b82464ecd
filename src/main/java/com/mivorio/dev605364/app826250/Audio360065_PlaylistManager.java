/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread, and reports each outcome with a local broadcast. Every status change is kept in a
 * volatile field and also written to a private SharedPreferences file, so the static helpers can
 * read it from other components. The loaded or expanded playlist lives in a static field: load and
 * expand replace it, and expand and save read it, so an expand needs a playlist already set there.
 * Cancel requests are handled in onStartCommand on the main thread, which flags the service and
 * the loader or expander in use while the worker thread runs.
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

public class Audio360065_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives this service instance and is shared with any code calling
	 * getCurrentPlaylist or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Mirrors the value setStatus writes to preferences; broadcastError reads this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel request it stays true for the life of this instance, so later load and
	 * expand requests handled by it end as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Builds the action and broadcast names below; the extra keys are spelled out in full instead.
	 */
	public static final String getPrefix()
	{
		return "com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.";
	}

	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	/**
	 * When absent, a load uses a default of 86400000 ms, one day; createLoadIntent sets 0, which
	 * turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS";
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving, so a save in progress is not marked cancelled; an
		// expander is cancelled in any state.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default 86400000 ms is 24 hours.
				long maxAgeMillisecs = intent
								.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null filename is not added to the error broadcast, because broadcastError
				// skips null extras.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist retVal = loadPlaylist(filename, maxAgeMillisecs);
				// The cancelled checks come after the load because a cancel can arrive during it;
				// the expander may be one left from an earlier expand on this instance.
				if (cancelled
								|| ((loader != null) && loader.isCancelled())
								|| ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (retVal != null)
				{
					if (retVal != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(retVal);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, retVal.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING. It is still LOADING if the loader was cancelled on open.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist retVal = null;
				// Expansion works on the current static playlist; without one the error broadcast
				// carries neither filename nor id.
				Playlist p = getCurrentPlaylist();
				if (p != null)
				{
					String id = p.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
									.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent
									.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test; savePlaylist then rejects it. For example,
					// null with the flag true gives true here and ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
									&& intent.getBooleanExtra(
													EXTRA_SAVE_AFTER_EXPANDING,
													false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// Stored in the field before expand runs, so onStartCommand can cancel
							// it mid-expansion. It takes id, title, folder and metadata from the
							// current playlist, and the tracks come from the four string-array
							// resources.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							expander.path = p.folder;

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
												.getStringArray(descriptionsResId);
								String[] trackTypes = res
												.getStringArray(trackTypesResId);
								expander.artist = p.artist;
								expander.imageUrl = p.imageUrl;
								expander.album = p.album;
								expander.genre = p.genre;
								retVal = expander.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// A cancel during expand is reported instead of any result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (retVal != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed p, the playlist held before expansion, since the
						// static field is replaced only below.
						AudioService.onPlaylistExpanded(p);
						if (retVal != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(retVal);
							i.putExtra(EXTRA_PLAYLIST_ID, retVal.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding)
						{
							// Runs within this same request, so the status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(retVal, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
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
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
								intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel acts here at once, not in the queue. The intent is still passed to super and
		// queued, and onHandleIntent then does nothing with it; stopSelf leads to onDestroy, which
		// cancels again.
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

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so getStatus in other components sees the new value once
		// this returns.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager",
						MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads only the persisted value and gives UNKNOWN if none has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager",
						ContextWrapper.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			retVal = PlaylistStatus.valueOf(prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
						|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
						|| (status == PlaylistStatus.EXPANDING);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the status before calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns a playlist only on the FRESH path; cancellation, failure, staleness, a missing file
	 * or an IO error all give null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist retVal = null;
		// Kept in the field before open so a cancel can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return retVal;
				}

				// Age is now minus the file timestamp. With a max of 86400000 and a timestamp two
				// days back, the age 172800000 exceeds it, giving STALE; a future timestamp makes
				// the age negative, also STALE. A max of 0 or below skips the check.
				long fileDateMillisecs = now - loader.timestamp;
				if ((maxAgeMilliseconds > 0)
								&& ((fileDateMillisecs < 0) || (fileDateMillisecs > maxAgeMilliseconds)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					retVal = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(retVal);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so while SAVING onDestroy sees this loader and leaves it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					// Success returns here; every other path falls through to ERROR_SAVING.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
						Audio360065_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,
						filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio360065_PlaylistManager()
	{
		// IntentService needs this name for its worker thread.
		super("Audio360065_PlaylistManager");
	}

}

/*
 * Runs a playlist screen for audio tracks. It shows the list in a RecyclerView and drives a bound
 * AudioService through intents for play, pause, stop, previous and next. It also offers per-track
 * context actions for ringtone, notification and alarm sounds, sharing, caching and a track-info
 * dialog. The playlist is either built at once from resource arrays or loaded, saved and expanded
 * by Audio360125_PlaylistManager, which hands the result over through its static current playlist
 * and announces it with a local broadcast to PlaylistManagerReceiver. onStart binds the playback
 * service and registers three local receivers, onStop undoes both, and the service connection
 * reconciles the activity's playlist with the one the service holds. Shuffle and repeat modes live
 * in shared preferences and are pushed to both playlists whenever they change.
 */
package com.mivorio.dev605364.app826250;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio360125 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one instance serves every instance of this activity; it is consulted only by
	 * isParentReachable.
	 */
	private static ActivityHelper helper = new ActivityHelper();
	private static boolean shouldRetain = true;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
    /**
     * -1 means no accent colour has been chosen yet; onCreate replaces it with
     * AccentColors.getDefault, and share actions use its name as fallback text when no track text
     * is available.
     */
    int accentColor = -1;
    /**
     * When true, a later service connection or list refresh starts track 0; onCreate resets it to
     * false, and it is cleared again once a track has been started.
     */
    private boolean refreshPending;
    private boolean retaining;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
	 * restored with the instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Together with pendingTrackIndex, holds a ringtone request across the permission prompt and
	 * the write-settings screen: code 1 is ringtone, 2 notification and 3 alarm, and -1 in either
	 * field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set when the refresh animation is requested before the menu item exists, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Overwritten in onStart from PodcastPreferences before any other use.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints start as the same semi-transparent white and are replaced in applyColors from the
     * toolbar theme or the accent colour.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
	private int swatchColor;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play,
	 * and it is reset to -1 once handled in refreshList or on service connection.
	 */
	private int autoPlayTrack = -1;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Builds share text as the title followed by the non-empty parts of artist, album and year in
	 * parentheses, then appends the URI when the item reports it as shareable; the result is
	 * always passed through the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem audioItem)
    {
        String resourceText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is opened only if at least one part is present, and commas go
                // only between present parts; for example title "Song", artist "A", no album and
                // year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The title is non-empty at this point, so a shareable URI always follows it after
                // one space.
                if (audioItem.isShareableUri())
                    resourceText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    resourceText = title;
            }
            else
            {
                // Without a title the raw URI is used instead; a null or empty URI leaves the
                // inserted text empty.
                String filePath = audioItem.uri;

                if (filePath != null && filePath.length() > 0)
                    resourceText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, resourceText);
    }

    /**
     * Records the request as pending, then either asks for storage-write permission or, if it is
     * already held, sets the sound at once and clears the pending fields; a request code other
     * than 1, 2 or 3 sets nothing but still clears them.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
    {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale should be shown, a confirm dialog comes first and
			// the actual permission request waits for its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The pending ringtone code doubles as the permission request
								// code, so onRequestPermissionsResult can tell which sound type to
								// set.
								ActivityCompat.requestPermissions(Audio360125.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, any other button and the back-key cancel listener below
								// all drop the pending request, so a later permission result has
								// nothing to act on.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// Maps the request code to a RingtoneManager type; for example code 2 sets a
			// notification sound.
			switch (requestCode)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing how old a saved
	 * copy may be; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void startLoadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.action.LOAD", null, this, Audio360125_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio360125_playlist.json");
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The trackInfo strings are filled by showTrackInfo, rendered by onPrepareDialog for dialog 2,
	 * and written to and read from the saved instance state, so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and applied
	 * with a posted scrollTo when the dialog is prepared.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True while dialog 2 is on screen; its OK button and cancel listener set it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Fetch currently running for dialog 3; it is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * Track whose info is being fetched; it is saved as a Parcelable so a recreated activity knows
	 * a fetch was under way.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Compared by isNewHtml and carried through the saved state; volatile so a value written on
	 * one thread is visible on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Track info listener steps: the fetch is over, the dialog opens at the top, and no track is
	 * pending any more.
	 */
	static void clearTrackInfoTask(Audio360125 activity)
	{
		activity.metadataTask = null;
	}

	static void resetTrackInfoScroll(Audio360125 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	static void clearPendingTrack(Audio360125 activity)
	{
		activity.gettingTrackInfo = null;
	}

	/**
	 * With no status, or with the instance returned by StreamStatus.empty() (compared by
	 * reference), only title and description are filled; otherwise the title gains the current
	 * song and a multi-line status block is built. Artist, album and year are always cleared here.
	 */
	private void showTrackInfo(AudioItem track, StreamStatus info)
	{
		if (info == null || info == StreamStatus.empty())
		{
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = track.description;
		}
		else
		{
			String lineSeparator = System.getProperty("line.separator");
			// The song title goes two line separators below the track title; for example "Radio X"
			// and "Tune" give "Radio X", a blank line, then "Tune". An empty song title leaves the
			// track title alone.
			trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;
			// A status of 0 is shown as offline and any other value as online, followed by lines
			// for listeners, peak, maximum and bitrate.
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineSeparator +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					lineSeparator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					lineSeparator +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					lineSeparator +
					getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = track.description;
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler so it runs on the
	 * thread that created the activity; there the progress dialog 3 is removed before the info
	 * dialog 2 is shown scrolled to the top.
	 */
	void postTrackInfo(final AudioItem track, final StreamStatus info)
	{
		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog drops the managed progress dialog entirely, so the next
					// showDialog(3) builds a fresh one through onCreateDialog.
					removeDialog(3);

					showTrackInfo(track, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(track.uri);
				}
			});
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each action is encoded in the group id and the track position in the item id, and
	 * onContextItemSelected decodes both: group 6 is track info, 1 ringtone, 2 notification, 3
	 * alarm and 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem trackItem = playlist.getItem(position);

			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also requires a device with a phone radio, matching the check
			// made again in setAsRingtone.
			if (ringtoneEnabled && isCellularDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * SEQUENTIAL and any other mode show the shuffle icon in the inactive tint; SHUFFLE keeps the
	 * current drawable and switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, stores the mode name for getShuffleMode, and shows the message only when it is
	 * non-empty; the options menu passes null, so it stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist currentPlaylist = null;

		if (audioService != null)
			currentPlaylist = audioService.getPlaylist();

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// With SHUFFLE, the service's list is reshuffled unless hasSameOrder reports it
				// already matches the activity's freshly shuffled list; with no activity playlist
				// it is always reshuffled.
				if (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)
					currentPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so an immediate getShuffleMode call reads the new
				// value.
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK shows the repeat-one icon in the active tint, ALL_TRACKS the plain repeat icon in
	 * the active tint, and OFF or any other mode the plain icon in the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity playlist, refreshes the indicator, and
	 * stores the mode name under REPEAT_MODE so getRepeatMode and the options menu read it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back or by tapping outside goes to the separate cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button is shown only when the caller reports playing or preparing and the service
	 * holds this activity's playlist; otherwise the play button is shown. Both buttons are looked
	 * up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlayingOrPaused)
	{
		isPlayingOrPaused = isPlayingOrPaused && isServicePlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingOrPaused)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingOrPaused)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewHtml(String html)
	{
		// True for any non-null string that differs from lastBadHtml; while lastBadHtml is null,
		// every non-null string counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used when Settings.System.canWrite is false: after OK the system write-settings screen for
	 * this package opens with request code 50, and onActivityResult resumes the pending request
	 * from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev605364.app826250"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Brings the service's playlist in line with a freshly loaded or expanded one, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist corePlaylist = audioService.getPlaylist();
			if (corePlaylist != null)
			{
				Playlist.sync();
				// When the service's list does not match the current one and isSameAs also rejects
				// the new list, the method returns here, so the service keeps its own playlist
				// untouched.
				if (!corePlaylist.matches(playlist))
				{
					if (!corePlaylist.isSameAs(newPlaylist))
						return;

					// The service's current index is kept only if it still points at the item the
					// service is playing; otherwise the playing item is looked up in the new list,
					// first as an item and then by URI, with -1 when nothing is playing.
					int currentIndex = corePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(corePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else
							currentIndex = -1;
					}

					// An index that is not valid in the new list, such as -1, leaves the new
					// list's current index as it was.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// Copies the service's playback state onto the new list before the service is
				// handed that list.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the lists match or the service had no playlist; the start position is
			// reset to 0 either way.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A single Toast is created lazily and reused, so a new message replaces the text of the one
	 * on screen instead of queueing another.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * An accent of -1 takes the active tint from the toolbar theme's primary text colour, keeping
	 * the old tint if the theme attribute is absent; -1 is also the int value of opaque white
	 * (0xFFFFFFFF), so that accent takes the same path.
	 */
	private void applyColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
		}
		else
			activeTint = accentColor;

		// The inactive tint starts equal to the active one and is replaced by the toolbar theme's
		// secondary text colour when the theme resolves.
		inactiveTint = activeTint;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeTint);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		TextView titleLabel = (TextView) findViewById(R.id.track_title);
		if (titleLabel != null)
			titleLabel.setTextColor(activeTint);
		TextView currentLabel = (TextView) findViewById(R.id.time_current);
		if (currentLabel != null)
			currentLabel.setTextColor(activeTint);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator later switch them to the active tint for their on states.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		TextView totalLabel = (TextView) findViewById(R.id.time_total);
		if (totalLabel != null)
			totalLabel.setTextColor(activeTint);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings grant, so writing is treated as
		// allowed.
		boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return canWrite;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for ringtones only, that the device has a phone radio; each
	 * failure shows a long toast and returns. Otherwise the work is handed to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!isMounted)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackItem = null;

		if (playlist.isValidIndex(index))
			trackItem = playlist.getItem(index);

		if (trackItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (trackItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		boolean isCarrierDevice = isCellularDevice();

		// For example, on a device whose TelephonyManager reports PHONE_TYPE_NONE, a notification
		// or alarm sound is still set, but a ringtone is refused with a toast.
		if (!isCarrierDevice && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service receives the item, the playlist's folder and the RingtoneManager type; it
		// reports back with RINGTONE_SET or ERROR broadcasts.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_ITEM", trackItem);
		intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Returns the localized name of one of the three RingtoneManager types used in this class; any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeBeingSet;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeBeingSet = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeBeingSet = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeBeingSet = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeBeingSet;
	}

	/**
	 * Takes the service from the binder's reference, marks it bound and refreshes the controls;
	 * then it reconciles playlists and may start a requested track. The null checks below allow
	 * for the reference yielding null.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			updatePlaybackUi();

			// A service that is paused on this activity's list resumes the blinking time display
			// that marks the paused state.
			if (audioService != null && isServicePlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist corePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one gets the activity's list; if isSameAs
				// says both lists are the same, the activity adopts the service's instance
				// instead, so both sides and the adapter share one object.
				if (corePlaylist == null || corePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(corePlaylist))
				{
					playlist = corePlaylist;

					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(corePlaylist);
				}

				// A track requested by the launching intent takes priority over a pending refresh;
				// both requests are consumed here so they fire only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Stores the bound cache service, points it at the shared cache file and folds this activity's
	 * own cache file into it; context actions fall back to starting AudioCacheService with intents
	 * when cacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio360125_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Clears the bound flag and drops cacheController.
			cacheController = null;
		}
	};

	/**
	 * Background pass that reconciles the cache service's records for each track with the files on
	 * disk and with the playback service's state. It returns whether any record changed, so
	 * onPostExecute can redraw the list. owner must be assigned before execute, since
	 * doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio360125 owner;

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean changed = false;
			
			if (owner.playlist != null && owner.cacheService != null)
			{
				// Wi-Fi gates the file-existence checks below, and a general connection gates
				// starting queued downloads.
				boolean wifiAvailable = NetworkUtils.isWifiConnected();
				boolean carrierAvailable = NetworkUtils.isConnected();

				if (owner.audioService != null)
				{
					boolean isServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays some other list, the current item is
					// AudioItem.empty(), so list entries match it only through isSameAs with that
					// empty item.
					AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = owner.playlist.size();

					for (int index = 0; index < itemCount && !isCancelled(); index++)
					{
						AudioItem item = owner.playlist.getItem(index);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (owner.cacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

							if (cacheItem.cached)
							{
								// A cached entry keeps its flag only if Wi-Fi is up and its file
								// exists; without Wi-Fi the file is never checked and the flag is
								// cleared.
								boolean haveUncachedFile = false;

								if (wifiAvailable && owner.cacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
										if (new File(filePath).exists())
											haveUncachedFile = true;
									}
								}

								if (!haveUncachedFile)
								{
									owner.cacheService.setCachedFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry whose file is found becomes cached; otherwise
								// its state goes back to NONE. Either branch counts as a change.
								boolean haveFile = false;

								if (wifiAvailable && owner.cacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
										if (new File(filePath).exists())
											haveFile = true;
									}
								}

								if (haveFile)
									owner.cacheService.setCachedFlag(uri, true);
								else
									owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							// The state comes from the CacheItem fetched at the top of this
							// iteration.
							CacheItem.CacheState state = cacheItem.state;

							// A QUEUED entry starts downloading only when connected and the track
							// is cacheable and not a live stream.
							if (carrierAvailable && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
									owner.cacheService.download(item.uri);
							}
							else
							{
								// Playing or streaming states left on entries that are not the
								// service's current item are reset to STOPPED.
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!isServicePlaylist || !isCurrentItem)
									{
										owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}

						// For the service's current item the live state wins: playing becomes
						// STREAMING or PLAYING, paused becomes PAUSED, and a stopped service
						// leaves the record unchanged.
						if (isServicePlaylist && isCurrentItem)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service only the cached flag and DOWNLOADED state are
					// reconciled; play states and queued downloads are left alone.
					int itemCount = owner.playlist.size();

					for (int index = 0; index < itemCount && !isCancelled(); index++)
					{
						AudioItem item = owner.playlist.getItem(index);
						if (item == null)
							continue;

						String uri = item.uri;

						if (owner.cacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

							if (cacheItem.cached)
							{
								boolean haveUncachedFile = false;

								if (wifiAvailable && owner.cacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
										if (new File(filePath).exists())
											haveUncachedFile = true;
									}
								}

								if (!haveUncachedFile)
								{
									owner.cacheService.setCachedFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean haveFile = false;

								if (wifiAvailable && owner.cacheService != null)
								{
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
										if (new File(filePath).exists())
											haveFile = true;
									}
								}

								if (haveFile)
									owner.cacheService.setCachedFlag(uri, true);
								else
									owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			
			// A cancelled task or one that changed nothing skips the redraw.
			if (isCancelled() || !changed.booleanValue())
				return;
			
			if (owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Created with the activity, so runnables posted to it run on the activity's main thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	private SeekBar seekBar;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind again while
	 * a connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheController cacheController;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkOn = false;
	private String statusText;
	private TextView titleView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Each tick flips the current-time label between visible and invisible while playback is
	 * paused; stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and time label, then reschedules itself one second later for as long as
	 * the service is playing; it stops rescheduling after the first run that finds playback
	 * stopped or paused.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int trackPosition = audioService.getPosition();

				if (trackPosition != -1)
				{
					seekBar.setProgress(trackPosition);

					String time = TimeFormatter.format(trackPosition);
					setCurrentTime(time);
				}
				else
				{
					// A position of -1 is passed through; ProgressBar clamps it to its minimum,
					// and the label shows "0:00".
					seekBar.setProgress(trackPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs()
	{
		// Named file shared by the shuffle and repeat settings; the list position uses
		// getPreferences, a separate file private to this activity.
		return getSharedPreferences("com.mivorio.dev605364.app826250.AudioActivity", MODE_PRIVATE);
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Reads the stored mode name, defaulting to OFF; the fallback to the playlist or the service
	 * applies only when getPrefs yields null. RepeatMode.valueOf throws IllegalArgumentException
	 * for a stored name that is not a constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode under PLAYLIST_MODE with SEQUENTIAL as
	 * the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Compares playlists only through isSameAs, so a paused or stopped service holding this list
	 * also yields true; with no service or no playlist it is false.
	 */
	private boolean isServicePlayingThisPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist corePlaylist = audioService.getPlaylist();

			return playlist.isSameAs(corePlaylist);
		}

		return false;
	}

	/**
	 * The playlist reaches the manager service through its static setCurrentPlaylist, not the
	 * intent, so it must be set before startService; completion comes back as a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.action.SAVE", null, this, Audio360125_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio360125_playlist.json");
		Audio360125_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 if none is fully visible), and when a playlist exists
	 * its player state and current index, in the activity's private preferences; refreshList
	 * scrolls back to the stored row.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", position);

					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	private boolean isCellularDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone device; only PHONE_TYPE_NONE makes this
		// false.
		boolean isMobileDevice = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return isMobileDevice;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio360125_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and indicator buttons by view id; each service action is sent as an
	 * intent built from the service's own action string, so it is queued through onStartCommand.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play first hands the activity's list to the service, then asks it to play the
				// list's current index, or 0 without a list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is not on this list, previous and next move only the list's own
			// current index and redraw, without starting playback.
			if (!isServicePlayingThisPlaylist())
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.next)
		{
			if (!isServicePlayingThisPlaylist())
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id is the track position set in onCreateItemContextMenu and the group id selects
	 * the action; an id of -1 goes to the superclass. Recognised groups that cannot act fall
	 * through to the final return true, while unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// Track info
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null)
				{
					trackItem.type.isLiveStream();
					// showDialog(3) leads to onPrepareDialog for id 3, which starts the fetch for
					// gettingTrackInfo.
					gettingTrackInfo = trackItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Ringtone, notification and alarm each go through the write-settings grant first,
			// then the storage permission in setRingtoneWithPermission, then setAsRingtone.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
						{
							String nowPlayingText = getNowPlayingText(trackItem);
							// Falls back to a listening_to text naming the accent colour when the
							// track yields no text.
							String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AccentColors.getName(this, accentColor)) : nowPlayingText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Downloads a cacheable, non-live track and wraps a play request for it in a
			// PendingIntent handed to the cache service. Fresh request codes from IdGenerator keep
			// each PendingIntent distinct from earlier ones with equal intents, which the platform
			// would otherwise reuse.
			case 11:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;

						Intent playIntent = new Intent("com.mivorio.dev605364.app826250.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_MANAGER_PREFIX", Audio360125_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TITLE", title);

						Intent loadIntent = Audio360125_PlaylistManager.createLoadIntent(this, "Audio360125_playlist.json");
						// The play intent also carries a PendingIntent that reloads this playlist
						// file through the manager service.
						playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD intent to AudioCacheService.
						if (cacheService != null)
							cacheService.download(trackItem.uri, false, true, autoPlayIntent);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			// Download without playing, under the same cacheable and not-live conditions as group
			// 11.
			case 12:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(trackItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent fallback here.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						cacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the chosen row is the current track of the list the
			// service is holding.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			// Restart from the beginning: the current track is sought to 0 and its stored position
			// cleared; any other track only has its stored position cleared, which needs the cache
			// service.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setPosition(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPosition(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent to
			// AudioCacheService when it is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteFromCache(trackItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state and reads the
	 * auto-play extra. Then it obtains the playlist in one of three ways: wait for a manager that
	 * is already busy, ask the manager to load the saved file, or build the list directly from
	 * resource arrays. Colours come last, once all views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio360125_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is ViewStub.NO_ID, so the inflated layout keeps the id given in its own layout
			// file.
			stub.setInflatedId(-1);

			View inflatedView = stub.inflate();

			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
		if (buttonView != null)
			buttonView.setOnClickListener(this);
		buttonView = (ImageButton) findViewById(R.id.next);
		if (buttonView != null)
			buttonView.setOnClickListener(this);
		buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
			buttonView.setOnClickListener(this);
		buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonView != null)
			buttonView.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AccentColors.getDefault(this);

		boolean startProgress = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track means a fetch was interrupted by recreation; startProgress
			// then makes the playlist load below accept no cached age.
			if (gettingTrackInfo != null)
				startProgress = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// While the manager is already loading or expanding, only the flags are set, and the
		// refresh animation is started if it is expanding; the animation stays pending through
		// progressWhenReady until the menu exists.
		if(Audio360125_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio360125_track_types, R.array.Audio360125_track_files);

			if (Audio360125_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio360125_track_types, R.array.Audio360125_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// For example, on a plain launch the saved playlist may be up to
				// DateUtils.DAY_IN_MILLIS old, while a restored track-info dialog or fetch passes
				// 0.
				startLoadPlaylist(showingTrackInfo || startProgress ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Non-expandable lists are built synchronously from the resource arrays, using the
				// stored modes, and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio360125/playlist_826250_605364_360125";
				playlistExpander = playlistExpander.addTracks(this, R.array.Audio360125_track_files, R.array.Audio360125_track_titles, R.array.Audio360125_track_descriptions, R.array.Audio360125_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.id = this.getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

        // Theme colours are used until onToolbarSwatchReady supplies an accent.
        applyColors(-1);
	}

	/**
	 * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs before
	 * each showing. Dialog 2 keeps its content view in trackInfoView for filling and scroll
	 * saving; dialog 3 is an indeterminate progress dialog for the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog so
						// the next request builds a fresh one; without a running task nothing is
						// changed.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Forces the share item to always show as an action; keeps the refresh item only when
	 * needRefreshAction is set, and starts its animation if a request was made before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch and drops the service reference; unbinding itself happens in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share builds its text from the service's now-playing text plus a shareable URI when the
	 * service is prepared, else from the playlist's current item, else from the accent name. Mode
	 * items apply their change, then report unhandled so the superclass also gets the event.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();

		if (id == R.id.share)
		{
			String shareText = "";
			
			if (audioService != null && audioService.isPrepared())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0)
				{
					// The no_track placeholder is never shared as a title.
					if (!trackTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareableUri())
				{
					if (shareText.length() > 0)
						shareText += " ";
					shareText += currentItem.uri;
				}
			}
			else if (playlist != null)
			{
				if (playlist.getCurrentIndex() != -1)
					shareText = getNowPlayingText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AccentColors.getName(this, accentColor));

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

		}
		else if (id == R.id.goto_current_track)
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.refresh)
		{
			// The list position is saved before expanding, so refreshList can restore it once the
			// expanded list arrives.
			savePlaybackPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
		}
		else
		{
			handled = false;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return handled;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground; retaining is cleared
	 * again after onRetainCustomNonConfigurationInstance set it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackPosition();
		retaining = false;
	}

	/**
	 * For dialog 2, each section (artist, album, year, status and description) shows its heading,
	 * divider and text only when its text is non-empty; for dialog 3 the fetch for
	 * gettingTrackInfo is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog's layout has
								// measured the text; it is restored only when a description is
								// present.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				if(gettingTrackInfo != null)
				{
					final AudioItem track = gettingTrackInfo;

					// A live stream's status is fetched over the network unless isNewHtml rejects
					// its URI, in which case an empty status is posted at once.
					if(track.type.isLiveStream())
					{
						final boolean isNewHtml = isNewHtml(track.uri);

						if(isNewHtml)
						{
							gettingTrackInfo = track;
							MetadataFetchTask.DownloadListener listener = new Audio360125DownloadListener(this, track);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							metadataTask = task;
							task.execute(new String[]{track.uri});
						}
						else
						{
							postTrackInfo(track, StreamStatus.empty());
						}
					}
					else
					{
						// Non-live tracks read their tags from a packaged asset or from the URI,
						// and the listener receives the result.
						gettingTrackInfo = track;
						TrackInfoListener tagsListener = new Audio360125TrackInfoListener(this, track);

						if(track.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(tagsListener);
							metadataTask = assetTask;

							try
							{
								String uri = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// For example, folder "music" and URI "a.mp3" open "music/a.mp3",
								// while a null or empty folder opens the URI as given.
								String folderOrUri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(folderOrUri)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								metadataTask = null;
								gettingTrackInfo = null;
								if(handler != null)
								{
									handler.post(new Audio360125ShowTrackInfoRunnable(this, track));
								}
							}
						}
						else
						{
							StreamInfoTask remoteTask = new StreamInfoTask(tagsListener);
							metadataTask = remoteTask;
							remoteTask.execute(new String[]{track.uri});
						}
					}
				}
				else
				{
					if(handler != null)
					{
						// With no track to fetch, the progress dialog is removed with an error toast.
						// The removal is posted so it happens after showDialog returns.
						handler.post(new Audio360125ToastRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission; a grant sets the pending track as that
	 * sound type. The pending fields are cleared after every result, including denials and codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the return from the system write-settings screen: if writing is now allowed
		// and a request is pending, it continues to the storage-permission step, otherwise the
		// request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * For expandable lists, the manager's stored status decides what happens on return to the
	 * screen: EXPANDED expands again and SAVED reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio360125_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is being recreated for a configuration change; onPause clears it.
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while it is showing; otherwise
	 * the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with BIND_AUTO_CREATE and registers the receivers with
	 * LocalBroadcastManager, so only broadcasts from this process arrive. The null checks register
	 * each receiver once per start, matching onStop, which unregisters and nulls them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// The intent used for binding carries the START action and player type 0.
			Intent intent = new Intent("com.mivorio.dev605364.app826250.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service, unregisters all three receivers, and stops the blinking
	 * timer and refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Audio360125_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next lookups find them again.
		titleView = null;
		seekBar = null;

		if (blinkTimer != null)
			blinkTimer.stop();

        stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor, int accentColor)
	{
		// A primary colour of -1 means no swatch, and the controls background is left unchanged;
		// the accent is applied either way, with -1 again meaning theme colours.
		if (primaryColor != -1)
		{
			this.swatchColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(swatchColor);
		}

        applyColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Installs the adapter or gives the existing one the new list, scrolls to the row saved by
	 * savePlaybackPosition, and may start playback when the service is connected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360125));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		int savedListIndex = 0;
		boolean restoredIndex = false;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			savedListIndex = preferences.getInt("listIndex", 0);
			restoredIndex = true;
		}

		if (restoredIndex)
		{
			if(layoutManager != null)
				layoutManager.scrollToPosition(savedListIndex);
		}

		if (playlist != null && audioService != null)
		{
			// Auto-play happens only if the service is stopped, or is paused on some other list.
			// The requested track is dropped either way.
			if (autoPlayTrack >= 0)
			{
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
				{
					// For example, with the service paused on a different list and autoPlayTrack
					// 3, track 3 starts; if it is paused on this list, nothing starts and the
					// request is still cleared.
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (refreshPending)
			{
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
				{
					playTrack(0);
				}
			}
			else
				return;

			refreshPending = false;
		}
	}

	/**
	 * Sets the list's current index, then starts playback only if the adapter yields an item at
	 * that index and the service is connected. The service gets this list and a play intent for
	 * the index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next setTrackTitle look the label up again.
			titleView = null;

			// If the service is not bound yet, the same play intent is used to bind it, and the
			// connection callback then refreshes the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Hands the manager a list configured with path, modes and id through the static
	 * setCurrentPlaylist, together with an EXPAND intent that names the resource arrays and asks
	 * for a save afterwards. The finished list arrives as a PLAYLIST_EXPANDED broadcast, which
	 * stops the animation.
	 */
	private void expandPlaylist()
	{
        Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360125_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio360125/playlist_826250_605364_360125";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio360125_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360125_track_files);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360125_track_titles);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360125_track_descriptions);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360125_track_types);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio360125_playlist.json");
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
	}

	/**
	 * Like setTotalTime and setTrackTitle, looks up its view lazily and does nothing if the view
	 * is absent.
	 */
	private void setCurrentTime(String string)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(string);
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(String string)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(string);
	}

	private void setTrackTitle(String string)
	{
		// The text is recorded even when the view is missing, so it is saved in
		// onSaveInstanceState and reapplied in onCreate.
		statusText = string;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(string);
	}

	/**
	 * Expands the refresh item's action view; without the item, progressWhenReady records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		MenuItem menuItem = refreshItem;
		if (menuItem != null)
		{
            MenuItemCompat.expandActionView(menuItem);

			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Collapses the action view and always clears any pending start.
	 */
	private void stopRefreshAnimation()
	{
		MenuItem menuItem = refreshItem;
		if (menuItem != null)
		{
            MenuItemCompat.collapseActionView(menuItem);
		}

        progressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again each call. When the service holds this list, the bar, times and
	 * title follow the service and a seek listener is attached; otherwise everything returns to
	 * the no_track placeholder state and the list is redrawn.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isServicePlayingThisPlaylist())
		{
			final int startPosition, startDuration;
			seekBar.setEnabled(true);
			if (audioService.isPrepared())
			{
				startDuration = audioService.getDuration();
				startPosition = audioService.getPosition();

				seekBar.setMax(startDuration);
				// The title is taken from the service only if none is shown yet or the placeholder
				// is shown, so a title or error set by a broadcast is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				String time = "0:00";
				if (startPosition != -1)
				{
					seekBar.setProgress(startPosition);
					time = TimeFormatter.format(startPosition);
				}
				else
					seekBar.setProgress(0);
				setCurrentTime(time);

				time = "0:00";
				// A duration of -1 shows "0:00"; for example 185000 would be formatted by
				// TimeFormatter as the total time.
				if (startDuration != -1)
					time = TimeFormatter.format(startDuration);
				setTotalTime(time);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
				{
					// Only user drags seek, and the service is sought only while it holds this
					// list; the label follows the drag either way.
					if (fromUser && audioService != null)
					{
						if (isServicePlayingThisPlaylist())
							audioService.seekTo(position);
						String time = TimeFormatter.format(position);

						setCurrentTime(time);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ignores every broadcast while the service is on another list. Playback state names are
	 * parsed with valueOf, which throws IllegalArgumentException for a name that is not a
	 * constant.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isServicePlayingThisPlaylist())
				return;

			if ("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.STATE");
				intent.getIntExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Preparing already shows the pause button and resets position to zero
						// before any audio plays.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped blanks a real title but keeps the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int trackPosition = intent.getIntExtra("com.mivorio.dev605364.app826250.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackPosition);
					setCurrentTime(TimeFormatter.format(trackPosition));
				}
			}
			else if ("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.NOW_PLAYING_TEXT");

				// Empty text shows the placeholder; while the service is stopped, new text blanks
				// the title unless the placeholder is already shown.
				if (trackTitle == null || trackTitle.length()==0)
					trackTitle = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						trackTitle = "";
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev605364.app826250.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title, and a null message is ignored.
				String error = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE");

				if(error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's static playlist, reapply the stored modes, sync
	 * it to the service and redraw. LOADED also saves it and refreshes the controls, while
	 * EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding from the resource
	 * arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old one; a service without a list also counts.
                boolean serviceIsPlayingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist oldRefreshedPlaylist = Audio360125_PlaylistManager.getCurrentPlaylist();
                if (oldRefreshedPlaylist != null)
                {
                    playlist = oldRefreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (serviceIsPlayingOldPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // After the UI refresh, a paused service on this list resumes the blinking
                    // time display, as on service connection.
                    if (audioService != null && isServicePlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
			}
			else if ("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceIsPlayingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist oldRefreshedPlaylist = Audio360125_PlaylistManager.getCurrentPlaylist();
                if (oldRefreshedPlaylist != null)
                {
                    playlist = oldRefreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlayingOldPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
			else if ("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev605364.app826250.Audio360125.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS");

				if (error == null)
					return;

				// The status extra holds a PlaylistStatus name; only an expanding error has an
				// effect here, stopping the refresh animation.
				PlaylistStatus errorStatus = PlaylistStatus.valueOf(error);

				switch (errorStatus)
				{
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
                        stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
				}
			}
		}
	}
}

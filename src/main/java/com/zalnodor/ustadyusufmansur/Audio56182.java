package com.zalnodor.ustadyusufmansur;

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
import android.content.res.AssetManager;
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
import java.util.ArrayList;

/**
 * Implements the click listener for the player buttons and the selection and menu listeners of
 * both the list adapter and its view holders, so the adapter can be built with this activity
 * passed in as each of its listeners.
 */
public class Audio56182 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener,
        TrackViewHolder.OnTrackSelectedListener, TrackViewHolder.OnTrackMenuListener
{
	/**
	 * Name of the playlist file that the playlist manager service reads on LOAD and writes on SAVE
	 * or after expanding.
	 */
	private static final String FILENAME = "Audio56182_playlist.json";
	/**
	 * Cache file that the cache service is told to use once it connects.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Older cache file that is merged into CACHE_FILENAME and then deleted when the cache service
	 * connects.
	 */
	private static final String RESUME_CACHE_FILENAME = "Audio56182_cache.dat";
	private static boolean enabledFlag = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

	/**
	 * Returns "audio_event": the literal is lowercased and the suffix appended.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Color taken from the toolbar swatch; onToolbarSwatchReady paints the music controls bar with
	 * it.
	 */
	private int toolbarColor;
	/**
	 * -1 means "not chosen yet"; onCreate replaces it with this screen's id before anything
	 * reads it.
	 */
	int screenId = -1;
	/**
	 * The playlist this screen shows. After the playback service connects it may become the very
	 * instance the service holds, so changes to its index or modes are then seen by the player
	 * too.
	 */
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle. updateControls and the receivers compare it with the "no
	 * track" string to decide whether to overwrite the title, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * Set when the playback connection reports in and cleared in onDestroy; most uses check it for
	 * null first because the binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the moment onStart asks to bind the cache service, not only once it has connected,
	 * so onStop unbinds a pending binding as well.
	 */
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	/**
	 * Whether the refresh action stays in the options menu; true when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh item of the options menu, kept so its action view can be swapped for a spinner; null
	 * while the menu is not built or has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist comes through the playlist manager rather than straight from
	 * resources; onStop then saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started as soon as both a playlist and the playback service are
	 * present; whichever of onServiceConnected or refreshList sees both first consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index asked for through the "AutoPlayTrack" intent extra, or -1 for none. It is
	 * consumed by onServiceConnected or refreshList, whichever runs with both a playlist and a
	 * service, and reset to -1 afterwards.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * then starts it. Saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Set while a configuration change retains this instance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Background pass that reconciles cache states; started when the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// For getting track info
	View trackInfoView;
	/**
	 * True while the track info dialog is meant to be open; its OK button and cancel clear it. It
	 * is saved across recreation and makes onCreate load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/** Set in onDestroy: a track info lookup that ends later shows no dialog on this screen. */
	boolean destroyed;
	/**
	 * The trackInfo strings are what onPrepareDialog writes into the info dialog; an empty or null
	 * field hides that whole section. All are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's description, read back from the view in
	 * onSaveInstanceState and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. Set from the context menu before the progress dialog
	 * shows, cleared when the info is shown or the fetch is cancelled, and saved as a parcelable
	 * so a recreated screen resumes the fetch.
	 */
	AudioItem pendingTrackItem;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Ids for the deprecated managed-dialog API; onCreateDialog builds and onPrepareDialog fills
	 * the dialog for each id.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_INFO = 3;
	/**
	 * The running metadata fetch, kept so cancelling the progress dialog or destroying the screen
	 * can cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * Compared with a stream URI in hasNewUrl. When they match, the live-stream metadata fetch is
	 * skipped and empty info is shown.
	 */
	volatile String lastBadUrl;

	/**
	 * Request code and track index remembered across the permission prompt or the system settings
	 * screen, so the result handlers know what to set and for which track; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Default play mode read from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Permission request codes - need to be < 256
	private static final int WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static final int WRITE_SETTINGS = 50;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Tint for play, pause, skip buttons and time texts; applyToolbarTint recomputes it from the
	 * toolbar theme or swatch.
	 */
	private int defaultTint = 0xDFFFFFFF; // 87% white
	/**
	 * Tint for the shuffle and repeat indicators; applyToolbarTint sets it to the toolbar theme's
	 * secondary text color when a toolbar theme exists, otherwise to defaultTint.
	 */
	private int activeTint = 0xDFFFFFFF; // 87% white

	/**
	 * Keys in the shared preferences file from getPrefs that persist the repeat and shuffle modes
	 * across screens and launches.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set and clears both.
	 */
	private boolean serviceBound = false; // Used for (un)binding
	private boolean serviceBinding = false;

	// Context menu
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is shown or removed.
	 */
	private boolean shareMenuEnabled = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Toggled on each blinker tick, so the current time text alternates between shown and hidden
	 * while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Blinker drives the paused-time blink; stopBlinking halts it and leaves the text visible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service for the playback position and reschedules itself every 1000 ms, but only
	 * while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the time text then shows
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatPosition(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posting on the seek bar ties the next tick to that view; updateControls
						// starts this loop when playback of this playlist is found running.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private TrackInfoLoader trackInfoLoader;

	/**
	 * Receives the playback service once bound and aligns playlists, autoplay and mode icons with
	 * it.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service; the result may be null, and every later
			// use checks for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// Resumes the blinking time text when the service is paused on this playlist, matching
			// the Paused broadcast handling.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Are we playing a different playlist? If so, switch to it.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist is adopted so both sides
				// share one instance; a non-empty different one is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// See if this playlist matches the one we are trying to play
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Just use the service's playlist
						playlist = servicePlaylist;
						// Each hand-over resets the service's repeat counter and turns off
						// auto-repeat so repeat counting starts fresh for this screen.
						audioService.repeatCount = 0;
						audioService.setAutoRepeat(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Give our current playlist to the service
					audioService.setPlaylist(playlist);
					audioService.repeatCount = 0;
					audioService.setAutoRepeat(false);
				}
				// A specific autoplay track takes precedence over the generic "play the first
				// track" request, and both are cleared once acted on so a later reconnect does not
				// replay them.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the shuffle and repeat mode buttons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service; on connection it chooses the cache file, builds the track info
	 * loader and starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is selected before the merge so the resume cache's entries are folded
			// into it.
			audioCacheService.selectCache(CACHE_FILENAME);
			audioCacheService.mergeAndDelete(RESUME_CACHE_FILENAME);
			trackInfoLoader = new TrackInfoLoader(audioCacheService);
			// The cache answers, so its states are checked against the files and the player
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio56182.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The loader wraps the cache service, so it is dropped when the service goes away;
			// callers check it for null.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Builds the share text for one track, wrapped in the listening_to string. With album "A", no
	 * artist and year "2001", title "T" gives "T (A, 2001)"; with artist "B" and year "1999" only,
	 * it gives "T (B, 1999)"; a public URL is appended after a space. With no title the item's URI
	 * alone is used.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumExists = (album != null && album.length() > 0);
				boolean artistExists = (artist != null && artist.length() > 0);
				boolean yearExists = (year != null && year.length() > 0);
				if (albumExists || artistExists || yearExists)
				{
					description = title + " (";
					if (albumExists)
					{
						description += album;
						if (artistExists)
						{
							description += ", " + artist;
						}
						if (yearExists)
						{
							description += ", " + year;
						}
					}
					else if (artistExists)
					{
						description += artist;
						if (yearExists)
						{
							description += ", " + year;
						}
					}
					else if (yearExists)
					{
						description += year;
					}
					description += ")";
				}
				else
				{
					description = title;
				}
				// Only items that report a public URL get it appended, so private or bundled files
				// do not leak a path.
				if (item.hasPublicUrl())
				{
					description += (description.length() > 0 ? " " : "") + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		return (getString(R.string.listening_to, description));
	}

	/**
	 * Asks for external storage write access and then sets the track as a ringtone, notification
	 * or alarm sound. requestId must be one of the three WRITE_EXTERNAL_STORAGE codes; the track
	 * index is parked in the pending fields for the permission result.
	 */
	private void requestStoragePermission(final int requestId, final int track)
	{
		pendingPermissionRequest = requestId;
		pendingPermissionTrack = track;
		// The app needs storage write permission to copy the ringtone/notification/alarm to the device
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// We do not have permission. Explain and ask.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog's OK button requests the permission with the code saved in
				// the field, and onRequestPermissionsResult finishes the job; Cancel, any other
				// button or dismissing clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Audio56182.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							// The negative case falls through to default, and both clear the
							// pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							default:
								// Nothing to do
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},  new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				// No explanation needed, so we can request the permission directly.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		}
		else
		{
			// Permission is already granted
			switch (requestId)
			{
				// Already granted, so the sound is set at once and nothing stays pending.
				case WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case WRITE_EXTERNAL_STORAGE_ALARM:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Shows an explanation and, on OK, opens the system screen where the user may let this app
	 * change system settings. The answer comes back to onActivityResult under WRITE_SETTINGS,
	 * which then moves on to the storage permission.
	 */
	private void requestWriteSettingsPermission(final int requestId, final int track)
	{
		// Explain and ask
		pendingPermissionRequest = requestId;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Request the permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.zalnodor.ustadyusufmansur"));
						startActivityForResult(intent, WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					default:
						// Do nothing
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		},  new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is younger than
	 * maxAgeMillis; a value of 0 forces a fresh result. The outcome arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.action.LOAD",
				null, this, Audio56182_PlaylistManager.class);
		loadIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME", FILENAME);
		loadIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Null is never "new". Any other value counts as new unless it equals lastBadUrl.
	 */
	private boolean hasNewUrl(String url)
	{
		return ((url != null) && !url.equals(lastBadUrl));
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file exists on
	 * disk; CacheSyncTask uses it to decide whether a cached copy can be kept.
	 */
	private boolean hasCacheFile(String filePath)
	{
		return (audioCacheService != null &&
				filePath != null &&
				filePath.length() > 0 &&
				(new File(filePath)).exists());
	}

	/**
	 * Fills the trackInfo fields from the item and the fetched metadata and shows the info dialog.
	 * The work is posted to the UI handler because the metadata callback may arrive from another
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		// The fetch is over, so nothing remains to cancel or to save for resumption.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					String shoutcastInfo = "";
					// StreamMetadata.empty() is compared by reference, so only that shared empty
					// value or null counts as no metadata.
					if (result != null && result != StreamMetadata.empty())
					{
						String newline = System.getProperty("line.separator");
						// With a current song, for example item title "Radio" and song "Tune", the
						// title becomes "Radio", two line breaks, then "Tune".
						trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + newline + newline + result.getSongTitle() : item.title;
						// A non-zero status counts as online, zero as offline.
						shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year start empty; for remote cacheable items the request
					// below may supply them and redraw the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A remote file's own artist, album and year follow once its URL is read.
					if (trackInfoLoader != null && item.isCacheable() && hasNewUrl(item.uri))
					{
						new PlaylistRequest(new Audio56182_TrackInfoRequestListener(Audio56182.this, item)).execute(item.uri);
					}
				}
			});
		}
	}

	/**
	 * Reads the artist, album and year of the track that the item's URL resolved to, for the info
	 * dialog. With no track to read, the dialog shows the item's own info. With no result, the
	 * failure is told.
	 */
	void getTrackInfoForAudioItem(AudioItem item, PlaylistResult result)
	{
		// A screen that was destroyed while the request ran must not post dialogs.
		if (destroyed)
		{
			return;
		}
		if (result == null)
		{
			handler.post(new Audio56182_TrackInfoFailureRunnable(this));
		}
		else if (result.items.isEmpty() || trackInfoLoader == null)
		{
			handler.post(new Audio56182_ItemInfoDialogRunnable(this, item));
		}
		else
		{
			// Only the first resolved track is read; the callback receives its artist, album and
			// year for the dialog.
			trackInfoLoader.load(result.items.get(0).uri, new Audio56182_TrackInfoDialogCallback(this, item));
		}
	}

	/**
	 * Drops the info dialog on screen, so the next showDialog builds it with the new fields.
	 */
	void removeTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * New track info starts scrolled to the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The "getting track info" wait is over.
	 */
	void removeGettingInfoDialog()
	{
		removeDialog(DIALOG_GETTING_INFO);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the playback service while keeping the
	 * service's current track. When the service holds a different instance of the same playlist,
	 * the current track is located in the new one: by the service's index if that still names its
	 * current item, else by item equality, else by URL. A service playing a different playlist is
	 * left alone. With no service playlist the new one is simply handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				if (!servicePlaylist.isSameInstance(playlist))
				{
					// Another playlist is playing, so the service keeps it and nothing is handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Find the service's current track in the new playlist
					int matchTrackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service is on index 3 and its item at 3 matches its current
					// item, so 3 is kept; otherwise the item is searched, and if it now sits at
					// index 5 of the new list, 5 is used.
					if (matchTrackIndex == -1 ||
							!(servicePlaylist.hasItem(matchTrackIndex) && servicePlaylist.getItem(matchTrackIndex).isSameItem(audioService.getCurrentItem())))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							matchTrackIndex = newPlaylist.indexOf(track);
							if (matchTrackIndex == -1)
							{
								matchTrackIndex = newPlaylist.indexOfUrl(track.uri);
							}
						}
						else
						{
							matchTrackIndex = -1;
						}
					}
					// hasItem rejects -1 and out-of-range values, so a track that is no longer
					// listed leaves the new playlist's index untouched.
					if (newPlaylist.hasItem(matchTrackIndex))
					{
						newPlaylist.setCurrentIndex(matchTrackIndex);
					}
				}
				// The new playlist takes over the player's current state so the list shows the
				// right play or pause marks.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.repeatCount = 0;
		}
	}

	/**
	 * Sets the shuffle indicator's tint from the mode: sequential uses activeTint, shuffle uses
	 * defaultTint, and any other value resets the icon to activeTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int tintColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					// Make the button look normal
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					tintColor = activeTint;
					break;
				case SHUFFLE:
					tintColor = defaultTint;
					break;
				default:
					// Invalid shuffle mode
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat indicator's icon and tint: off and all-tracks use the plain repeat icon,
	 * one-track uses the repeat-one icon; off uses activeTint and the two repeating modes end with
	 * defaultTint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if(null != v){
			int tintColor;
			switch (repeatMode)
			{
				case OFF:
					// Make the button look normal
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = activeTint;
					break;
				case ALL_TRACKS:
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tintColor = defaultTint;
					break;
				case ONE_TRACK:
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = defaultTint;
					break;
				default:
					// Invalid repeat mode
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, persists the mode and shows the message if one is given. When both playlists are
	 * shuffled they are given the same order, so the list and the player agree on what comes next.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Apply new shuffle mode to local and service playlists
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// If shuffling, make the service's playlist have
				// the same shuffle order as the local playlist
				boolean samePlaylists = false;
				if (playlist != null)
				{
					// Equal sizes, or an empty service playlist, are taken as the same list, and
					// the local shuffle order is copied; otherwise the service shuffles on its
					// own.
					if (playlist.shuffleOrder != null &&
							(servicePlaylist.items == null ||
									servicePlaylist.items.size() == 0 ||
									playlist.shuffleOrder.size() == servicePlaylist.items.size()))
					{
						// They are probably the same playlist
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						samePlaylists = true;
					}
				}
				if (!samePlaylists)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// Save in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the mode is on disk before the next
				// getShuffleMode reads it.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons; it tells OK from Cancel by the which argument. The cancel
	 * listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener positiveNegativeListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveNegativeListener)
				.setNegativeButton(android.R.string.cancel, positiveNegativeListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Stores the list scroll position and, when a playlist exists, its state and current index in
	 * the activity-private preferences, which refreshList reads back. The first fully visible row
	 * is saved, and -1, meaning none is fully visible, becomes 0.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Find the position of the current view in the UI
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
			{
				pos = 0;
			}

			// Save the position in preferences in case the activity is destroyed
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label string; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		int labelId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return (getString(labelId));
	}

	/**
	 * Shows exactly one of play and pause: pause only when the service plays and it is this
	 * playlist, play otherwise. Buttons are looked up lazily because onStop may have dropped
	 * references and the layout may lack them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Recolors the music controls for the toolbar. A resultTint of -1 means "take it from the
	 * theme": the toolbar theme's primary text color becomes defaultTint, and if no toolbar theme
	 * exists defaultTint keeps its value. Any other value is used as defaultTint directly.
	 */
	private void applyToolbarTint(int resultTint)
	{
		if (resultTint == -1)
		{
			resultTint = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resultTint != 0)
			{
				resultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resultTint));
				defaultTint = resultTint;
			}
		}
		else
		{
			defaultTint = resultTint;
		}
		// activeTint starts equal to defaultTint and is replaced by the theme's secondary text
		// color when a toolbar theme exists.
		activeTint = defaultTint;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this,
					theme), defaultTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(defaultTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(defaultTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(defaultTint);
		}
	}

	/**
	 * Puts the current playlist into the list, restores the saved scroll row and runs any pending
	 * autoplay. recyclerView is null only before onCreate sets it, so the early return covers
	 * calls made before that.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Reads the row saved by savePosition, 0 if none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Because && binds tighter than ||, this reads "stopped, or paused on a different
				// playlist"; a playlist already playing, or paused on this same playlist, is not
				// restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing to autoplay; returning here leaves autoPlayPending as it is.
				if (!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Reads the repeat mode from the shared preferences, with OFF as the stored default. Because a
	 * default is always supplied, the fallbacks to the playlist, the service and OFF apply only
	 * when getPrefs returns null. valueOf throws on a stored name that is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Use saved preference
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			// No preference. Use current playlist
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				// Use current mode
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					// Last resort - use default
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return (mode);
	}

	/**
	 * Same lookup for the shuffle mode, with SEQUENTIAL as the stored default; the fallbacks
	 * likewise apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Use saved preference
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			// No preference. Use current playlist
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				// Use current mode
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					// Last resort - use default
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return (mode);
	}

	/**
	 * A named preferences file, shared by every screen of this app that uses this name;
	 * savePosition and refreshList use the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.zalnodor.ustadyusufmansur.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the indicator and
	 * persists it; the message, when non-empty, is shown as a toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Apply new repeat mode to audio service's playlist
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		// Apply new repeat mode to local playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		// Save in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * True only when both the service and the local playlist exist and the service's playlist
	 * counts as the same playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean flag = false;
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			flag = playlist.isSamePlaylist(servicePlaylist);
		}
		return (flag);
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it is always
	 * allowed there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Assumes a radio when the telephony manager is missing; only a reported phone type of NONE
	 * means no cellular radio.
	 */
	private boolean hasCellularRadio()
	{
		boolean cellularSupported = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				// The device has no cellular radio
				cellularSupported = false;
			}
		}
		return (cellularSupported);
	}

	/**
	 * Shows the spinner in the refresh item, or remembers the request until onCreateOptionsMenu
	 * creates the item.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Resets the seek bar and the current time text to the start.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Removes the spinner and drops any remembered request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Redraws the player controls from the service. The seek bar is looked up on every call
	 * because onStop drops the reference. When the service plays this playlist the bar is enabled,
	 * sized to the track duration and given a seek listener; otherwise all controls reset to "no
	 * track".
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				// Playing this playlist
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing meaningful is shown, so a more
					// specific text such as an error message stays. playTrack nulls trackTitleView
					// to force this refresh.
					if ((trackTitleView == null) ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText;
					int position = audioService.getPosition();
					if (position != -1)
					{
						// Display the current time
						seekBar.setProgress(position);
						timeText = TimeFormatter.formatPosition(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					// -1 means the duration is unknown, for example while a stream prepares.
					if (duration != -1)
					{
						// Display the track time
						timeText = TimeFormatter.formatPosition(duration);
					}
					else
					{
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					if (audioService.isPlaying())
					{
						// Redraw the progress bar
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek. Once another playlist plays, a drag moves the time
						// text but not the player.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.formatPosition(progress));
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Not playing this playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Redraws the rows so no track stays marked as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to build the playlist from the resource arrays and save it
	 * afterwards; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast. The bare playlist
	 * carrying id, modes and class name is passed through a static holder, so it must be set
	 * before the service starts.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio56182_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio56182/playlist_442333_454869_56182";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio56182_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio56182_track_files);
		expandIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio56182_track_titles);
		expandIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio56182_track_descriptions);
		expandIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio56182_track_types);
		expandIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME", FILENAME);
		expandIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Saves the current playlist through the manager service; the playlist is handed over by the
	 * same static holder, which must be set before the SAVE intent goes out.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.action.SAVE",
				null, this, Audio56182_PlaylistManager.class);
		saveIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME", FILENAME);
		Audio56182_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Background pass that makes the cache service's per-track states agree with the files on disk
	 * and with the player. For each track: a failed download keeps its file only in Wi-Fi-only
	 * mode, a downloaded one is confirmed or reset to NONE, a queued one starts downloading if
	 * cellular use is allowed, and a stale playing or streaming mark becomes STOPPED. The current
	 * track then gets PLAYING, STREAMING or PAUSED from the service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The task reads the activity's fields directly from its worker thread; this reference is
		 * set before execute.
		 */
		Audio56182 activity;

		@Override
		protected final Object doInBackground(Object[] dummy)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean isWifiOnly = StorageUtils.isWifiOnly();
				boolean isCellularAllowed = StorageUtils.isCellularAllowed();
				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (isPlayingThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.none());
					int size = activity.playlist.size();
					// Each loop also checks isCancelled, so onStop's cancel ends the pass between
					// tracks.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (null != item)
						{
							String uriString = item.uri;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (activity.audioCacheService.isDownloaded(uriString))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
								if (cacheItem.state == CacheItem.CacheState.ERROR) // Caching process failed
								{
									// A failed download is kept only when Wi-Fi-only mode is on
									// and its file exists; otherwise it is marked not downloaded.
									if (!(isWifiOnly && activity.hasCacheFile(cacheItem.filePath)))
									{
										activity.audioCacheService.markDownloaded(uriString, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A completed download is confirmed only in Wi-Fi-only mode
									// with its file present; otherwise its state is reset to NONE.
									if (isWifiOnly && activity.hasCacheFile(cacheItem.filePath))
									{
										activity.audioCacheService.markDownloaded(uriString, true);
									}
									else
									{
										activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (isCellularAllowed &&
										(cacheState == CacheItem.CacheState.QUEUED))
								{
									// Start the queued download now
									if ((item.isCacheable()) && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING))
								{
									// The cache manager thinks this item is playing.
									// Check if it really is.
									if (!isPlayingThisPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's state comes from the player, whether or not it
							// was in the cache.
							if (isPlayingThisPlaylist && isCurrentItem)
							{
								// Update the cache item with the playback status
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										// Streaming
										activity.audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
									}
									else
									{
										// Playing
										activity.audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									// Paused the current track
									activity.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// The audio service is gone
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (null != item)
						{
							String uriString = item.uri;
							if (activity.audioCacheService.isDownloaded(uriString))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
								if (cacheItem.state == CacheItem.CacheState.ERROR) // Caching process failed
								{
									if (isWifiOnly && activity.hasCacheFile(cacheItem.filePath))
									{
										continue;
									}
									activity.audioCacheService.markDownloaded(uriString, false);
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWifiOnly && activity.hasCacheFile(cacheItem.filePath))
									{
										activity.audioCacheService.markDownloaded(uriString, true);
									}
									else
									{
										activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// True when any state was changed, so onPostExecute redraws the list.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object changed)
		{
			// doInBackground always returns a Boolean, so the cast holds.
			Boolean result = (Boolean) changed;
			if (!isCancelled())
			{
				// Update the UI
				if (result && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Finishes a storage permission request started by requestStoragePermission: on a grant the
	 * parked track is set as the matching sound, and any other request code goes to the base
	 * class. The pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted - now do what the user tapped
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted - now do what the user tapped
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case WRITE_EXTERNAL_STORAGE_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted - now do what the user tapped
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				// Other request. Let AndromoActivity handle it.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Returns from the system "modify system settings" screen. If the grant now holds and a
	 * request is still pending, the storage permission step follows; otherwise the pending request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					// Permission was just granted. Request a
					// storage permission to use it.
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					{
						requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches taps on the player controls.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				// Play the current track
				if (audioService != null)
				{
					// Give the audio service the current playlist
					audioService.setPlaylist(playlist);
					audioService.repeatCount = 0;
					// Start the audio service playing
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX",
							currentTrack);
					startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE",
							0);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				// Pause the current track
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				// Stop the current track
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When another playlist plays, prev and next only move this playlist's current
				// index and redraw the rows, without starting playback.
				if (isPlayingThisPlaylist())
				{
					// Go to the previous track
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					// Skip to the next track
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes and shows a toast naming the
				// new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each.
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						applyRepeatMode(repeatMode,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						applyRepeatMode(repeatMode,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						applyRepeatMode(repeatMode,
								getString(R.string.repeat_is_off));
						break;
					default:
						// Invalid repeat mode
						// Do nothing
						break;
				}
			}
		}
	}

	/**
	 * Needs both the blinker and the view; the view is left visible so a stop never leaves the
	 * time hidden.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so later comparisons still see the
	 * intended text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets a track as a ringtone, notification or alarm sound through SetRingtoneService, which
	 * gets the item, the playlist's asset folder and the type. It refuses, with a toast, when
	 * external storage is not mounted, the track is missing, the track is a live stream, or a
	 * ringtone is asked for on a device without a cellular radio.
	 */
	private void setAsSound(int track, int ringtoneType)
	{
		// The external storage must be mounted to copy the ringtone/notification/alarm to the device
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// External storage is available.
			if (playlist != null)
			{
				AudioItem item = (playlist.hasItem(track) ? playlist.getItem(track) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream can't be used as a ringtone/notification/alarm
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return; // Abort
					}
					else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// User requested to set ringtone with no cellular radio
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Start a service to copy the track
					// and set it as a ringtone/notification/alarm.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalnodor.ustadyusufmansur.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalnodor.ustadyusufmansur.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalnodor.ustadyusufmansur.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes position the current track, hands the playlist to the service and starts playback at
	 * that index. The item is read from the adapter's playlist, so nothing plays if the adapter is
	 * not yet set or the index holds no item.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null)
				? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
				: null;
		if (item != null && audioService != null)
		{
			// Give the audio service the current playlist
			audioService.setPlaylist(playlist);
			audioService.repeatCount = 0;
			audioService.setAutoRepeat(false);
			// Start the audio service playing
			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Clearing the title view makes updateControls look it up again and rewrite the title
			// for the new track.
			trackTitleView = null;
			// Binding with the start intent also covers the case where the service is not yet
			// connected; the connection callback then updates the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions, such as a holder no longer bound to a row, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a track's context menu. The group id names the action and the item id carries the
	 * track index, which onContextItemSelected reads back. Group 6 is info, 1 to 4 are ringtone,
	 * notification, alarm and share, and 11 to 19 are the cache and playback actions.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex)
	{
		boolean hasItem = (playlist != null && playlist.hasItem(menuItemIndex));
		if (!hasItem) return;
		AudioItem item = playlist.getItem(menuItemIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a cellular radio, matching the check in setAsSound.
		if (ringtoneAllowed && hasCellularRadio())
		{
			// Allow the user to set the item as a ringtone
			menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			// Allow the user to set the item as a notification sound
			menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			// Allow the user to set the item as an alarm sound
			menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			// Allow the user to share the item
			menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
		}
		// The cache and playback actions, offered as the episode screens offer them
		if (audioCacheService != null && item != null)
		{
			// current means this playlist is playing and the track is its current one; playing
			// adds that the service is actually playing.
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(menuItemIndex);
			boolean playing = current && audioService.isPlaying();
			CacheItem.CacheState cacheState = audioCacheService.getState(item.uri);
			boolean loading = (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
			// Cacheable, non-live tracks not yet cached get download choices: download-and-play
			// and download when no download is queued or running and the state is neither
			// DOWNLOADED nor PLAYING, cancel while loading, and stream when idle and not paused.
			if (item.isCacheable() && !item.type.isLiveStream() && !audioCacheService.isCached(item.uri))
			{
				if (!loading && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING)
				{
					menu.add(11, menuItemIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, menuItemIndex, 0, R.string.audio_context_menu_download);
				}
				if (loading)
				{
					menu.add(13, menuItemIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				if (!loading && !playing && cacheState != CacheItem.CacheState.PAUSED)
				{
					menu.add(14, menuItemIndex, 0, R.string.audio_context_menu_stream);
				}
			}
			else if (!playing)
			{
				menu.add(15, menuItemIndex, 0, R.string.audio_context_menu_play);
			}
			if (playing)
			{
				menu.add(16, menuItemIndex, 0, R.string.audio_context_menu_pause);
			}
			if (current && (playing || audioService.isPaused()))
			{
				menu.add(17, menuItemIndex, 0, R.string.audio_context_menu_stop);
			}
			// Rewind when the track has moved past its start, playing or saved
			if ((current && seekBar != null && seekBar.getProgress() > 0) || audioCacheService.getProgress(item.uri) > 0)
			{
				menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(item.uri))
			{
				menu.add(19, menuItemIndex, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Runs the action chosen in a track's context menu; the item id is the track index and the
	 * group id the action. Group 6 starts the track info fetch, the others are handled in the
	 * switch, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if (index != -1)
		{
			int groupId = menuItem.getGroupId();
			if (groupId != 6)
			{
				switch (groupId)
				{
					case 1:
					{
						// Set the item as a ringtone
						if (ringtoneAllowed)
						{
							// Without the system-settings grant the user is sent to that screen
							// first; the storage permission step follows when it returns.
							if (canWriteSettings())
							{
								requestStoragePermission(WRITE_EXTERNAL_STORAGE_RINGTONE, index);
							}
							else
							{
								requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE, index);
							}
							return true;
						}
						break;
					}
					case 2:
					{
						if (notificationAllowed)
						{
							if (canWriteSettings())
							{
								requestStoragePermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
							}
							else
							{
								requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
							}
							return true;
						}
						break;
					}
					case 3:
					{
						if (alarmAllowed)
						{
							if (canWriteSettings())
							{
								requestStoragePermission(WRITE_EXTERNAL_STORAGE_ALARM, index);
							}
							else
							{
								requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM, index);
							}
							return true;
						}
						break;
					}
					case 4:
					{
						// Share the track
						if (shareAllowed)
						{
							Intent intent = null;
							if (playlist != null)
							{
								AudioItem item = playlist.getItem(index);
								if (item != null)
								{
									String msg = describeTrack(item);
									// Falls back to a message built from the screen's name when
									// the description is empty.
									if (msg.length() == 0)
									{
										msg = getString(R.string.listening_to,
												ActivityIds.getName(this, screenId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, msg);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null)
							{
								startActivity(intent);
								return true;
							}
						}
						break;
					}
					case 11:
					{
						// Cache the track and play it when done
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null && item.isCacheable() && !item.type.isLiveStream())
							{
								// A fresh request code keeps this PendingIntent distinct from
								// earlier ones, so Android does not reuse an older intent with
								// other extras.
								int startRequestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = item.title;
								// The play intent is not sent now: it is wrapped in a
								// PendingIntent that the cache service fires when the download
								// ends. It carries the playlist id, the manager's action prefix,
								// the title and a load intent so the player can reload this
								// playlist.
								Intent startIntent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PLAY",
										null, this, AudioService.class);
								startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", index);
								startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
								{
									startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYLIST_MANAGER_PREFIX",
										Audio56182_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.TITLE", title);
								}

								Intent loadIntent = Audio56182_PlaylistManager.createLoadIntent(this, FILENAME);
								startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								PendingIntent startPendingIntent = PendingIntent.getService(this,
										startRequestCode, startIntent, 0);
								if (startPendingIntent != null)
								{
									// A bound cache service takes the request directly; otherwise
									// the request goes through a DOWNLOAD intent that starts the
									// service.
									if (audioCacheService != null)
									{
										// Cache and play the track
										audioCacheService.downloadWithOptions(item.uri, false,
												true, startPendingIntent);
									}
									else
									{
										Intent cacheIntent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY_INTENT",
												startPendingIntent);
										startService(cacheIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								// getService returned null, so playback cannot be scheduled; the
								// user is told and the event still counts as handled.
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					}
					case 12:
					{
						// Cache the track
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null && item.isCacheable() && !item.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(item.uri, false);
									return true;
								}
								// Start the audio cache service (service will cache the track)
								Intent intent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", item.uri);
								intent.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break;
					}
					case 13:
					{
						if (playlist != null && audioCacheService != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								audioCacheService.cancelDownload(item.uri);
								return true;
							}
						}
						break;
					}
					case 14:
					case 15:
					{
						// Stream and play both go through playTrack; for a non-cached track the
						// player streams it.
						playTrack(index);
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					case 16:
					{
						// Pause the track if it's the current one
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.repeatCount = 0;
							audioService.setAutoRepeat(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
						break;
					}
					case 17:
					{
						// Stop the track if it's the current one
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.repeatCount = 0;
							audioService.setAutoRepeat(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
						break;
					}
					case 18:
					{
						// Seek to the beginning of the track
						if (audioService != null && playlist != null)
						{
							boolean flag = false;
							// The current track is rewound in the player and its saved position
							// cleared; another track only has its saved position reset to 0.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.repeatCount = 0;
								audioService.setAutoRepeat(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUri(index), 0);
								}
								flag = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
								flag = true;
							}
							if (flag)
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
					}
					case 19:
					{
						// Delete the track from the cache
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCache(item.uri);
									return true;
								}
								// Start the audio cache service (service will delete from cache)
								Intent intent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", item.uri);
								startService(intent);
								return true;
							}
						}
						break;
					}
					default:
						return super.onContextItemSelected(menuItem);
				}
			}
			else if (playlist != null)
			{
				// Show the track info
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					item.type.isLiveStream();
					pendingTrackItem = item;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the options menu and keeps or removes the share and refresh items according to
	 * shareMenuEnabled and needRefreshAction. A spinner asked for before the menu existed is
	 * started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			// The user can share the page or selection
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The user can reload the playlist
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class receives the inflater and a false flag after this screen has set up its
		// own items.
		return (super.onCreateOptionsMenu(menuInflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles the options menu. Refresh saves the scroll position and re-expands the playlist.
	 * Share sends the now-playing text, or a description of the current track, falling back to the
	 * screen name. Shuffle items leave eventHandled false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean eventHandled = false;
		switch (menuItem.getItemId())
		{
			case R.id.refresh:
				// Reload the playlist
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				eventHandled = true;
				break;
			case R.id.share:
			{
				String msg = "";
				// Is a track playing?
				if (audioService != null && audioService.hasTrack())
				{
					// Share the current title and URL
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null && nowPlayingText.length() > 0) &&
							!nowPlayingText.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasPublicUrl())
					{
						msg += (msg.length() > 0 ? " " : "") + item.uri;
					}
				}
				else
				{
					// Share the name of the current track
					msg = (playlist != null && playlist.getCurrentIndex() != -1) ?
							describeTrack(playlist.getCurrentItem()) : "";
				}
				if (msg.length() == 0)
				{
					msg = getString(R.string.listening_to,
							ActivityIds.getName(this, screenId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				eventHandled = true;
			}
			break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						null);
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					applyRepeatMode(repeatMode,
							null);
					eventHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					applyRepeatMode(repeatMode,
							null);
					eventHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					applyRepeatMode(repeatMode,
							null);
					eventHandled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				eventHandled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;
			default:
				break;
		}

		if (!eventHandled)
		{
			// Do the default action
			if (!super.onOptionsItemSelected(menuItem))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets up the screen in order: controls from the stub, click listeners, list, screen id,
	 * restored state, autoplay extra, then the playlist. The playlist is built from resources when
	 * it is not expandable, or requested from the manager service when it is; if the manager is
	 * already busy, its broadcast will deliver the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the action bar
		setToolbarTitle(R.string.Audio56182_activity_title);

		// Set up the audio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep its own id. onToolbarSwatchReady finds
			// it as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in several handlers, so the layout
		// must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (screenId == -1)
		{
			screenId = ActivityIds.getId(this);
		}

		boolean showingInfo;
		if (savedInstanceState != null)
		{
			// Restore the state the activity was in before it was destroyed
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			// The key string must match the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the info fetch was under way, so the reload below is
			// forced as it is for an open dialog.
			if (pendingTrackItem != null)
			{
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingInfo = false;
		}

		// Handle any extras sent to the activity
		Intent currentIntent = getIntent();
		if (currentIntent != null)
		{
			autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
			// The "fromNotification" extra is read but its value is not kept.
			currentIntent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of the first track starts off; only AutoPlayTrack can request playback here.
		autoPlayPending = false;

		if (!Audio56182_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio56182_track_types, R.array.Audio56182_track_files);
			if (playlistExpandable)
			{
				// Load the playlist; force a reload while track info is shown or pending
				needRefreshAction = true;
				// A cached playlist file up to 86,400,000 ms, one day, old is accepted; with info
				// showing or pending the age is 0, forcing a fresh load.
				long maxAgeMillis = (!showingTrackInfo && !showingInfo ? 86400000L : 0L);
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Build the playlist from the resources
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio56182/playlist_442333_454869_56182";
				builder = builder.fromResources(this,
						R.array.Audio56182_track_files,
						R.array.Audio56182_track_titles,
						R.array.Audio56182_track_descriptions,
						R.array.Audio56182_track_types);
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start, the flags are worked out from the resources; after recreation the
			// restored values stand.
			if (savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio56182_track_types,
						R.array.Audio56182_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Audio56182_PlaylistManager.isExpanding(this))
			{
				// Show the refresh animation
				startRefreshAnimation();
			}
		}

		// Respond to the volume control button
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarTint take the colors from the toolbar theme until a swatch arrives.
		applyToolbarTint(-1);
	}

	/**
	 * Creates the two managed dialogs: the track info dialog, whose view is kept in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState, and an indeterminate progress dialog. Other ids
	 * go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Leaving the dialog either way clears showingTrackInfo, so it is
								// not reshown after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait cancels the fetch, so showTrackInfo never runs for
						// it; with no running task the dialog is only dismissed by the cancel
						// itself.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				dialog = pd;
				break;
			default:
				// Let AndromoActivity try to handle it
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}

	/**
	 * Fills a managed dialog each time it is shown. For the info dialog, each section of artist,
	 * album, year, stream status and description appears only when its field is non-empty. For the
	 * progress dialog, a fetch for pendingTrackItem starts, so every showing starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						// An empty or null title shows the "no title" string instead.
						text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						// The track has an artist
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// The track does not have an artist
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						// The track has an album
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// The track does not have an album
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						// The track has a year
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// The track does not have a year
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						// The track is a radio stream
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								// Scrolling is posted so it runs after the new text is laid out;
								// scrolling at once would use the old content height.
								scroll.post(new Runnable()
								{
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_INFO:
			{
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					// The fetch depends on the track kind: live streams read stream metadata,
					// assets are read from the APK, and anything else is fetched from its URL.
					if (item.type.isLiveStream())
					{
						// Live streams fetch stream metadata. A URI equal to lastBadUrl goes
						// straight to empty info.
						if (hasNewUrl(item.uri))
						{
							final String uriString = item.uri;
							pendingTrackItem = item;
							MetadataTask.Callback callback = new MetadataTask.Callback()
							{
								@Override
								public void onResult(StreamMetadata result)
								{
									showTrackInfo(item, result);
								}
							};
							// Get the radio station metadata
							// in a worker thread
							StreamMetadataTask getter = new StreamMetadataTask(callback);
							metadataTask = getter;
							getter.execute(new String[]{uriString});
						}
						else
						{
							// Ignore repeated requests for bad metadata
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						final String uriString = item.uri;
						pendingTrackItem = item;
						// Get the track's metadata in a worker thread
						MetadataTask.Callback callback = new MetadataTask.Callback()
						{
							@Override
							public void onResult(StreamMetadata result)
							{
								showTrackInfo(item, result);
							}
						};
						if (item.isAsset())
						{
							// Get the track metadata from the asset
							AssetMetadataTask getter = new AssetMetadataTask(callback);
							metadataTask = getter;
							try
							{
								final AssetManager manager = getAssets();
								String path = uriString;
								if (playlist.folder != null &&
										!"".equals(playlist.folder))
								{
									// Assets sit under the playlist's folder: folder "audio" and
									// URI "a.mp3" open "audio/a.mp3".
									path = playlist.folder + '/' + uriString;
								}
								AssetFileDescriptor fileDescriptor = manager.openFd(path);
								getter.execute(new AssetFileDescriptor[]{fileDescriptor});
							}
							catch (IOException e)
							{
								// The asset could not be opened; the wait dialog is closed and the
								// info dialog shows the item's own fields.
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_INFO);
											showTrackInfo(item, null);
										}
									});
								}
							}
						}
						else
						{
							// Get the remote track's metadata
							// in a worker thread
							UrlMetadataTask getter = new UrlMetadataTask(callback);
							metadataTask = getter;
							getter.execute(new String[]{uriString});
						}
					}
				}
				else
				{
					// No pending item, for example after a cancel; the wait dialog is removed on
					// the next loop pass rather than during preparation.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// There's no pending track
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Saves the track info state, the flags and the status text for onCreate to restore. The
	 * description scroll is read from the live dialog only while it is shown, so the value saved
	 * earlier is reused otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the playback and cache services unless a binding is under way or done, registers the
	 * three local receivers, then redraws the controls. The receivers are created only when their
	 * field is null, so a repeated onStart does not register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the player type preference
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to any existing audio service
		if (!serviceBinding && !serviceBound)
		{
			serviceBinding = true;
			// The START intent creates the playback service if needed; its playlist is handed over
			// in onServiceConnected.
			Intent startIntent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			// The cache service is started as well, so that its downloads go on after onStop unbinds.
			Intent cacheIntent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true; // so that onStop unbinds it even before it connects
		}

		// Register the audio service receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zalnodor.ustadyusufmansur.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.ustadyusufmansur.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.ustadyusufmansur.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.ustadyusufmansur.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.ustadyusufmansur.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		// Register the ringtone receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zalnodor.ustadyusufmansur.SetRingtoneService." +
					"RINGTONE_SET");
			filter.addAction("com.zalnodor.ustadyusufmansur.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		// Register the playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		updateControls();
	}

	/**
	 * Saves the scroll position each time the screen leaves the foreground, and marks that no
	 * configuration change is in progress.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		configChanging = false;
	}

	/**
	 * Called only when the activity is recreated for a configuration change, so configChanging is
	 * set until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * On return to an expandable playlist, the ad loader is reset and the playlist refreshed from
	 * the manager's last status: an expanded one is expanded again, a saved one is reloaded if
	 * under one day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus playlistStatus = Audio56182_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Undoes what onStart set up, after saving an expandable playlist unless the manager is still
	 * saving or expanding. View references are dropped so they are looked up afresh after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio56182_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Stop the cache sync thread
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service, also while its connection is still pending
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the audio service receiver
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the ringtone receiver
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist manager receiver
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Don't leave references to Views dangling
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The flag is set before super so a lookup finishing during teardown sees it and shows no
	 * dialog.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Checks the submenu items that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Select shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem checkedItem =
						shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		// Select repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						// Do nothing
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(repeatMenuItemId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * A swatch color of -1 means none was found; the controls keep their background and only the
	 * tint is reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
	{
		if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(swatchTextRgb);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (parentLookup.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio56182_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Mirrors playback broadcasts into the controls, but only while the service plays this
	 * screen's playlist; broadcasts for other playlists are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();

			// Make sure it's our playlist that's playing
			if (!isPlayingThisPlaylist()) return;

			if ("com.zalnodor.ustadyusufmansur.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.STATE");
				intent.getIntExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 0);
				// valueOf needs a state name that exists in PlaybackState.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
				switch (newState)
				{
					// Preparing shows the pause button early and resets the time, so the controls
					// react before audio starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Playing redraws everything through updateControls, which also restarts
						// the progress poll.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Show paused time text
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							// Start time text blinking
							blinker.start();
						}
						break;
					case Stopped:
						// Stopped resets progress and blanks the title, unless it already reads
						// "no track".
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their play marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalnodor.ustadyusufmansur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track"; while stopped, a new text blanks the title
				// unless it reads "no track".
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.zalnodor.ustadyusufmansur.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the player progress bar
				if (seekBar != null)
				{
					int currentMs = intent.getIntExtra("com.zalnodor.ustadyusufmansur.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentMs);
					setCurrentTimeText(TimeFormatter.formatPosition(currentMs));
				}
			}
			else if ("com.zalnodor.ustadyusufmansur.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.zalnodor.ustadyusufmansur.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalnodor.ustadyusufmansur.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.zalnodor.ustadyusufmansur.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	/**
	 * Replaces the playlist when the manager service reports a load or an expansion, or starts an
	 * expansion when no saved playlist could be loaded. playingThisPlaylist is worked out before
	 * the replacement, so it compares the service with the old playlist; a service with no
	 * playlist counts as playing this one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Make sure it's the current playlist and replace the old one
				boolean playingThisPlaylist = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playingThisPlaylist = false;
				}
				// The saved modes are read first so the loaded playlist takes the user's current
				// choices over the ones stored in the file.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio56182_PlaylistManager.getLoadedPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					// The file holds the state of a past playback; the player's own is synced next.
					playlist.state = AudioService.PlaybackState.Stopped;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					// Update the UI
					refreshList();
					// Update the shuffle and repeat mode buttons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the newly-loaded playlist
					savePlaylist();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.repeatCount = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							// Start the time text blinking
							blinker.start();
						}
					}
				}
			}
			else if ("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Make sure it's the current playlist and replace the old one
				boolean playingThisPlaylist = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playingThisPlaylist = false;
				}
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio56182_PlaylistManager.getLoadedPlaylist();
				if (savedPlaylist != null)
				{
					// Unlike a load, an expansion keeps the state the manager gave the playlist
					// and does not save, since expandPlaylist asked the manager to save after
					// expanding.
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					// Update the UI
					refreshList();
					// Update the shuffle and repeat mode buttons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.repeatCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				// Do nothing
			}
			else if ("com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String statusString = intent.getStringExtra(
						"com.zalnodor.ustadyusufmansur.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only an expansion error needs handling: the refresh spinner started by
					// expandPlaylist is stopped.
					PlaylistStatus stateValue = PlaylistStatus.valueOf(statusString);
					switch (stateValue)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}

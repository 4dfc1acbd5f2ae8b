/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Cancel requests are caught earlier, in
 * onStartCommand on the main thread, where they set flags that the worker checks after each long
 * step. The static currentPlaylist links the steps: a load stores it, an expand reads and replaces
 * it, and a save writes it out, so an expand needs a completed load first. Every status change is
 * also written to SharedPreferences, so the static query methods can report progress without a
 * service instance.
 */
package com.zalnodor.ustadyusufmansur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnodor.ustadyusufmansur.Playlist.PlaylistExpander;
import com.zalnodor.ustadyusufmansur.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist-based asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Podcast36979_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile PlaylistFile						playlistFile;
	private volatile PlaylistExpander					playlistExpander;
	/**
	 * Static so the loaded or expanded playlist outlives each service instance; receivers of the
	 * loaded and expanded broadcasts can read it through getCurrentPlaylist.
	 */
	private static Playlist								currentPlaylist			= null;
	/**
	 * Mirrors the last value written by setStatus; broadcasts take their status extra from this
	 * field rather than from preferences.
	 */
	private volatile PlaylistStatus						status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request, and never set back to false here, so every later load or
	 * expand on the same instance ends as cancelled.
	 */
	private volatile										boolean cancelled;
	
	private LocalBroadcastManager						broadcastManager;
	private static final String							ACTION_LOAD				= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.action.LOAD";
	private static final String							ACTION_SAVE				= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.action.SAVE";
	private static final String							ACTION_CANCEL			= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.action.CANCEL";
	private static final String							ACTION_EXPAND			= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.action.EXPAND";
	private static final String							BROADCAST_LOADED		= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String							BROADCAST_FAILED		= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String							BROADCAST_EXPANDED		= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String							BROADCAST_ERROR			= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.broadcast.ERROR";
	private static final String							BROADCAST_SAVED			= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String							EXTRA_FILENAME			= "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME";
	private static final String							EXTRA_PLAYLIST_ID		= "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.PLAYLIST_ID";
	private static final String							EXTRA_MAX_AGE_MILLISECS	= "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String							EXTRA_FILES_RES_ID		= "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILES_RES_ID";
	private static final String							EXTRA_TITLES_RES_ID		= "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.TITLES_RES_ID";
	private static final String							EXTRA_DESCRIPTIONS_RES_ID	= "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String							EXTRA_TRACK_TYPES_RES_ID	= "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String							EXTRA_SAVE_AFTER_EXPANDING	= "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String							EXTRA_STATUS			= "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.STATUS";
	private static final String							CATEGORY_DEFAULT		= "android.intent.category.DEFAULT";
	/**
	 * Used both as the SharedPreferences file name that holds the status and, through
	 * getActionPrefix, as a string prefix.
	 */
	private static final String							PREFERENCES				= "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager";
	private static final String					PREF_STATUS				= "STATUS";
	
	public Podcast36979_PlaylistManager() {
		super("Podcast36979_PlaylistManager");
	}
	/**
	 * A max age of 0 makes loadPlaylist accept the file at any age; a load intent without this
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36979_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled or failed, the file is stale or missing, or an
	 * IOException occurs. Each of these except the first also records its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		
		if (null != playlistFile) {
			try {
				// The time is taken before open, so the time spent opening is not counted in the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// This leaves the status at LOADING; onHandleIntent then reports either a
					// cancel or a failed load.
					return null;
				}
				long ageMillisecs = now - playlistFile.timestamp;
				// Example: with maxAgeMillisecs 86400000 and a file written 172800000 ms ago, the
				// age exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age, which is stale unless the limit is 0 or less.
				if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component. A missing key gives UNKNOWN, and
	 * a stored string that names no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (null != prefs) {
			if(prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return PREFERENCES + '.';
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success SAVED
	 * is recorded before the saved broadcast, so receivers that query the status see the final
	 * state.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (null != playlistFile) {
				try {
					playlistFile.write(this, filename);					
					setStatus(PlaylistStatus.SAVED);
					Intent mIntent = new Intent();
					mIntent.setAction(BROADCAST_SAVED);
					mIntent.addCategory(CATEGORY_DEFAULT);
					mIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(mIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the static status queries running in other components see
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, because the broadcast carries status.name() as the reason. A
	 * null filename or id is left out of the intent rather than sent as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent mIntent = new Intent();
		mIntent.setAction(BROADCAST_ERROR);
		mIntent.addCategory(CATEGORY_DEFAULT);
		mIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			mIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(mIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These three helpers test the persisted status, so a status left at LOADING after a failed
	 * open still reads as loading.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (PlaylistStatus.EXPANDING == status) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and the save and error helpers all use this manager, so onCreate must run
		// before any of them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During SAVING the file is not marked cancelled, so an ongoing write is left to finish;
		// an expander that is pending or running is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isPending() || playlistFile.isRunning())) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null
					&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent mIntent;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age means one day (86400000 ms); createLoadIntent overrides this
				// with 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel takes priority even when a playlist was read, so a late cancel
					// still suppresses the loaded broadcast.
					if (cancelled
							|| playlistFile != null && playlistFile.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							//
							// Broadcast the loaded playlist
							//
							mIntent = new Intent();
							mIntent.setAction(BROADCAST_LOADED);
							mIntent.addCategory(CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// calling getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							mIntent.putExtra(EXTRA_FILENAME, filename);
							mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(mIntent);
						}
					} else {
						//
						// Broadcast that the playlist could not be loaded
						//
						mIntent = new Intent();
						mIntent.setAction(BROADCAST_FAILED);
						mIntent.addCategory(CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the file failed without being cancelled.
						mIntent.putExtra(EXTRA_STATUS, status.name());
						mIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(mIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so a concurrent setCurrentPlaylist call does not
				// change which playlist is expanded.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (null != unexpandedPlaylist) {
					String playlistId = unexpandedPlaylist.id;
					
					// The default of 0 is passed on to getStringArray unchanged, so senders must
					// supply all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename with the flag
					// set reaches savePlaylist and ends as ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// The service-wide flag is checked before building and again after it, since a
					// cancel can come before the new expander is there to take it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (null != unexpandedPlaylist) {
						Resources res = getResources();
						if (null != res) {
							// The new expander is stored in the field before expand runs, so a
							// cancel arriving meanwhile can reach it through onStartCommand or
							// onDestroy.
							playlistExpander = new PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (null != playlistExpander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.link = unexpandedPlaylist.link;
								expandedPlaylist = 
										playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					//
					// Check if we were cancelled
					//
					if (cancelled || (null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							//
							// Broadcast the expanded playlist
							//
							mIntent = new Intent();
							mIntent.setAction(BROADCAST_EXPANDED);
							mIntent.addCategory(CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							mIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(mIntent);
						}
						//
						// We were told to save the file after expanding
						//
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input; with no current playlist the
				// status ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent joins the worker queue, so a cancel takes
	 * effect while another request is still being handled. The cancel intent still goes to super
	 * and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats the cancellation of the
				// file and expander under its own rules.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

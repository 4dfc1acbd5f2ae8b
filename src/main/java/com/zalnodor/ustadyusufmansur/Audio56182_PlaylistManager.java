/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, reporting each outcome through local broadcasts. Load reads a playlist file and checks
 * its age, expand rebuilds the shared loaded playlist from four string-array resources, and save
 * writes that shared playlist to a file, so expand and a plain save need an earlier load or
 * setLoadedPlaylist. setStatus mirrors progress into private SharedPreferences, which the static
 * helpers read without a service reference. CANCEL is taken in onStartCommand on the main thread
 * and reaches the worker through volatile fields.
 */
package com.zalnodor.ustadyusufmansur;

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
public class Audio56182_PlaylistManager extends IntentService {
    
    // Constants ***************************************************************
    private static final String ACTION_BASE = "com.zalnodor.ustadyusufmansur.Audio56182.";
    private static final String PLAYLIST_MANAGER = "PlaylistManager";
    /**
     * The status lives in its own preferences file so getStatus can read it from any
     * ContextWrapper in the app.
     */
    private static final String SHARED_PREFS_NAME = ACTION_BASE + PLAYLIST_MANAGER;
    private static final String SHARED_PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = ACTION_BASE + PLAYLIST_MANAGER + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + PLAYLIST_MANAGER + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + PLAYLIST_MANAGER + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BASE + PLAYLIST_MANAGER + ".broadcast.ERROR";
    /**
     * Extra keys leave out the Audio56182 segment used by actions, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_BASE = "com.zalnodor.ustadyusufmansur." + PLAYLIST_MANAGER + ".extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Milliseconds; zero or a negative value turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    // Member variables ********************************************************
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker changes it; it
     * mirrors the last value setStatus wrote to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so onStartCommand and onDestroy, on the main thread, can mark the file being read
     * or written as cancelled while the worker is inside loadPlaylist or savePlaylist.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    
    // Static methods **********************************************************
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 disables the staleness check, so a file of any age is loaded; without
        // this extra the one-day default would apply.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio56182_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }
    
    public static String getActionPrefix() {
        return ACTION_BASE + PLAYLIST_MANAGER + ".";
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Falls back to UNKNOWN when setStatus has not stored anything yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
        	result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio56182_PlaylistManager() {
        super("Audio56182_PlaylistManager");
    }
    
    /**
     * Lets callers seed the shared playlist that EXPAND and SAVE work on without going through a
     * load.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    // Overridden methods ******************************************************
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first so isLoadingOrExpanding is true for the whole read.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                	// Cancellation is checked before the result, so a cancelled request reports
                	// CANCELLED_LOADING even when a playlist was read.
                	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		
                	} else if (playlist == null) {
                		// Broadcast playlist-not-loaded message
	                	final Intent msgIntent = new Intent();
	                	// The status extra tells why, for example STALE or NOT_FOUND, or still
	                	// LOADING when open marked the file failed, since loadPlaylist then
	                	// returns without setting a status.
	                	msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	msgIntent.putExtra(EXTRA_STATUS, status.name());
	                	msgIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(msgIntent);
	                    
                   	} else {
                   		// Broadcast loaded playlist message
                	    final Intent msgIntent = new Intent();
                	    msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                	    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	    // The shared playlist is replaced only on success, so a failed load keeps
                	    // whatever was loaded before.
                	    loadedPlaylist = playlist;
                	    msgIntent.putExtra(EXTRA_FILENAME, filename);
                	    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	    broadcastManager.sendBroadcast(msgIntent);
                   	}
                   	return;
                   	
                } else {
                	// A null or empty filename is rejected before any file is opened.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                   	return;
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
	            
				// Expansion works on the playlist left by a previous load, expand or
				// setLoadedPlaylist; with none it ends at once with ERROR_EXPANDING.
				final Playlist sourcePlaylist = getLoadedPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				
                // The four IDs are handed to getStringArray as given, so the caller must supply
                // string-array resources.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The flag alone is not enough: an empty filename turns saving off.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	            Playlist playlist = null;
            	// If cancelled is already set when this request starts, expansion is skipped and
            	// CANCELLED_EXPANDING is reported.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, sourcePlaylist.id);
            		return;
            	} else {
					// Expand the loaded playlist from the resource arrays
					final Resources res = getResources();
					if (res != null) {
	                    // Stored in the field before expanding so a CANCEL or onDestroy on the
	                    // main thread can reach it and stop the expansion.
	                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	                    if (expander != null) {
	                        final String[] files = res.getStringArray(filesResId);
	                        final String[] titles = res.getStringArray(titlesResId);
	                        final String[] descriptions = res.getStringArray(descriptionsResId);
	                        final String[] trackTypes = res.getStringArray(trackTypesResId);
	                        // The expanded playlist keeps the source's artist, year, album and
	                        // genre; only the entries come from the resource arrays.
	                        expander.artist = sourcePlaylist.artist;
	                        expander.year = sourcePlaylist.year;
	                        expander.album = sourcePlaylist.album;
	                        expander.genre = sourcePlaylist.genre;
	                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                    }
					}
            	}
				
				// Checked before the null test so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if ( expander != null && expander.isCancelled() ) {
					// User canceled playlist expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
					return;
				}
				
				if (playlist == null) {
					// Error expanding playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// setStatus commits before the broadcast below, so receivers that query getStatus
				// already see EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
                
                // Hand the playlist to the AudioService
                AudioService.onPlaylistExpanded(playlist);
                
                if (playlist != null) {
                	// Broadcast expanded playlist message
            	    final Intent msgIntent = new Intent();
            	    msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    // The expanded playlist replaces the source as the shared playlist, so a later
            	    // SAVE writes the expanded version.
            	    loadedPlaylist = playlist;
            	    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            	    broadcastManager.sendBroadcast(msgIntent);
                }
                
                if (saveAfterExpanding) {
                	// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first
                	// and then PLAYLIST_SAVED or ERROR.
                	savePlaylist(playlist, filename);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is shared; if none is loaded, savePlaylist reports
            	// ERROR_SAVING.
            	final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public void onDestroy() {
    	// A file being written while SAVING is left alone so stopping does not cut a save short; a
    	// file still being read is marked cancelled.
    	if (status != PlaylistStatus.SAVING && playlistFile != null) {
    		if (playlistFile.isRunning() || playlistFile.isPending()) {
    			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
           		expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
            // CANCEL is acted on here because onStartCommand runs on the main thread at once,
            // whereas onHandleIntent would see it only after the current request finishes.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistFile != null) {
            		playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            	}
    			if (expander != null) {
    				expander.cancel();
    			}
                // Stopping leads to onDestroy, which cancels any file or expander still running or
                // pending.
                this.stopSelf();
            }
    	}
    	// The intent is still passed on, so CANCEL later reaches onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

    // Private methods *********************************************************
    private void broadcastError(final String filename, final String playlistId) {
    	// Each error broadcast carries the current status name, which is how receivers tell a
    	// cancel from a failure; filename and playlist ID are added only when non-null.
    	final Intent msgIntent = new Intent();
    	msgIntent.setAction(BROADCAST_ERROR);
    	msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	msgIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		msgIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(msgIntent);
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {    	
        Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
            	// Check age of file
            	long now = System.currentTimeMillis();
            	// The time was taken before opening, so time spent in open does not count toward
            	// the file's age.
            	playlistFile.open(this, filename);
            	
            	if (playlistFile.isCancelled() || playlistFile.isFailed()) {
            		// Stop now!
            		return playlist;
            	}
            	
            	long fileAge = now - playlistFile.timestamp;
            	// A future timestamp gives a negative age and also counts as stale. Example: with
            	// the one-day limit of 86400000 ms, a file written 25 hours ago has age 90000000
            	// and yields STALE and null.
            	if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                	setStatus(PlaylistStatus.STALE);
                	return null;
                	
            	} else {
                	// FRESH is set and the playlist handed to AudioService before the caller
                	// checks whether the load was cancelled.
                	playlist = playlistFile.read(this);
            	    setStatus(PlaylistStatus.FRESH);
            		// Hand the playlist to the AudioService
            		AudioService.onPlaylistLoaded(playlist);
            	}
            	
            } catch (FileNotFoundException fnfe) {
            	// Caught before IOException because FileNotFoundException is its subclass; null is
            	// returned with NOT_FOUND.
            	setStatus(PlaylistStatus.NOT_FOUND);
            	
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
           }
       } 
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean result = false;
        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	// SAVING also makes onDestroy leave the new playlistFile untouched.
        	setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
            	return;
            }
            try {
            	playlistFile.write(this, filename);
            	// SAVED is set only after write returns without an exception.
            	setStatus(PlaylistStatus.SAVED);
            	result = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        if (result) {
	    	final Intent msgIntent = new Intent();
	    	msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    	msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	msgIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(msgIntent);

        } else {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
        // commit writes synchronously on the worker thread, so getStatus sees the new value as
        // soon as this returns, before any broadcast that follows.
        SharedPreferences saved_values = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (saved_values != null) {
        	SharedPreferences.Editor prefsEditor = saved_values.edit(); 
        	if (prefsEditor != null) {
        		prefsEditor.putString(SHARED_PREF_STATUS, status.name());
            	prefsEditor.commit();
        	}
        }
    }
    
}

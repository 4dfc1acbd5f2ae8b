/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services: an audio service that plays tracks, and an audio cache service that
 * keeps downloaded files, their states and saved positions. onStart takes the playlist from the
 * playlist manager, shows the track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. The
 * connection callbacks reconcile this screen's playlist with the one the service holds. The
 * receivers turn playback state, position, download progress and cache events into the play/pause
 * buttons, seek bar, status text and menu visibility. Nearly every action works on the track at
 * trackIndex, so loadTrack has to set that index before the views, menus or services read it.
 */
package com.zalnodor.ustadyusufmansur;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodor.ustadyusufmansur.AudioService.PlaybackState;
import com.zalnodor.ustadyusufmansur.CacheItem.CacheState;

import java.util.Date;

public class Podcast36980_Episode extends AndromoActivity {

	/**
	 * Ids for the context menu entries that onCreateContextMenu adds and onContextItemSelected
	 * dispatches on; each id must differ from the others, or the switch would run the wrong
	 * action.
	 */
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_PLAY_FROM_STREAM = 14;
	private static final int MENU_ID_PLAY = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_DELETE = 19;

	/**
	 * Every broadcast this screen reacts to arrives through this manager. onStart registers the
	 * receivers on it and onStop removes them, so they only fire while the activity is started.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 means the id has not been looked up yet. onCreate fills it from ActivityIds, and
	 * loadTrack reads it when building its label.
	 */
	int podcastId = -1;

	/**
	 * serviceBinding is set before bindService so that onStart does not bind a second time while a
	 * connection is still pending. onStop unbinds a pending bind as well and clears both flags.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Null until onServiceConnected runs, and null again after onStop or an unexpected disconnect.
	 * Each use is guarded by a null check or by isCurrentTrack/isPlaylistActive, which include
	 * one.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * The same bound/pending pair as serviceBound and serviceBinding, kept for the cache service.
	 * cacheConnecting is set before bindService so that onStart does not bind a second time, and
	 * onStop clears both flags.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;
	/**
	 * Null while the cache service is not bound. The download and delete actions then send intents
	 * to AudioCacheService instead of calling it, and the status and menu helpers show nothing
	 * cache-related.
	 */
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Either the shared playlist from Podcast36980_PlaylistManager or, once onServiceConnected
	 * finds that they match, the service's own copy. It stays null until onStart if the manager
	 * has none.
	 */
	private Playlist playlist;
	/**
	 * Index in playlist of the episode on screen; -1 means none. It is saved under "Track" in
	 * onSaveInstanceState. It can differ from playlist.getCurrentIndex(), which is the track the
	 * playlist is positioned on; the go-to-track item appears exactly when the two differ.
	 */
	private int trackIndex = -1;

	private static ParentLookup parentChecker = new ParentLookup();

	/**
	 * Static and true here. It gates the download entries of the context menu and all cache items
	 * in onPrepareOptionsMenu.
	 */
	private static boolean allowCacheActions = true;

	/**
	 * These references are taken in onCreateOptionsMenu and stay null until the menu exists. That
	 * is why every visibility updater checks them before use.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
	 * it removes the item.
	 */
	private boolean showShareItem = true;
	/**
	 * Looked up lazily on the first download progress event. It is hidden again when a download
	 * ends, is cancelled or fails.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Built in onCreate around a runnable that flips the current-time text between visible and
	 * invisible. startBlink and stopBlink drive it from the playback state.
	 */
	private Blinker blinker;
	/**
	 * The visibility the blinker applies on its next tick, after which the flag is flipped.
	 */
	private boolean blinkVisible;
	/**
	 * The mode the play button passes to playEpisode. onStart replaces this default with the
	 * user's preference each time the screen starts.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Posts the delayed status refresh that follows a "deleted" message. It is created with the
	 * activity, so it runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Colour for the player icons and the text views. applyToolbarColor replaces it with the
	 * swatch colour or the toolbar theme's primary text colour.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Last background colour from onToolbarSwatchReady, applied to the controls strip and the
	 * episode header.
	 */
	private int toolbarColor;
	/**
	 * These view fields are filled lazily by their helpers. onStop sets statusText and seekBar
	 * back to null, so the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Single instances of the play and pause listeners. updateControlButtons swaps them on the
	 * whole buttons area to match what the visible button would do.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Runs on the main thread when bindService completes. It brings the service's playlist and
	 * this screen's playlist into agreement and then refreshes the seek bar, menu and blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when the connection with the service is established
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// If the binder yields no service, serviceBound stays false and nothing else is
			// refreshed. serviceBinding stays set until onStop.
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			// The seek bar is refreshed before the playlists are reconciled, so its first values
			// come from this screen's playlist as it was when the binding completed.
			updateSeekBar();

			// This screen already has a playlist. If the service holds the same one, with the shown
			// episode at its index (a refreshed feed may not), take the service's copy because it
			// carries the live state. If a different playlist is
			// preparing, playing or paused, leave it alone. Otherwise hand ours to the service.
			if (playlist != null) {
				// Compare playlists - if they're the same, use the updated playlist
				// from the service
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// All three tests must pass to adopt the service's copy. For example, if a
					// refreshed feed put another URI at index 3, isCurrentFile fails for a shown
					// track 3, and the else branches below decide instead.
					if (playlist.isSamePlaylist(servicePlaylist) && servicePlaylist.hasItem(trackIndex) && isCurrentFile(servicePlaylist.getItem(trackIndex).uri)) {
						playlist = servicePlaylist;
					} else if ((servicePlaylist.state == PlaybackState.Preparing) || (servicePlaylist.state == PlaybackState.Playing) || (servicePlaylist.state == PlaybackState.Paused)) {
						// Leave it alone - different playlist is active
					} else {
						//If the current playlist didn't match the one in the service, and the service is is in a 'stopped' state,
						//then set the service playlist to the current playlist.
						audioService.setPlaylist(playlist);
						// Marks the service as serving this player type. The receiver ignores any
						// STATE_CHANGED event whose PLAYER_TYPE is not 2.
						audioService.playerType = 2;
					}
				} else {
					// The service has no playlist, or an empty one, so this screen's playlist is
					// handed over without comparison.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so that the go-to-track and cache items reflect
				// whichever playlist is now in use.
				supportInvalidateOptionsMenu();

				// The service is paused on this very episode, so the current time stops blinking,
				// as the receiver's Paused branch would do.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == PlaybackState.Paused)) {
					AudioItem trackItem = playlist.getCurrentItem();
					if (trackItem != null) {
						if (trackItem.isSameItem(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// No playlist here yet. The service's playlist is adopted when it is non-empty,
				// belongs to player type 2 and was set by this activity class, matched by full
				// class name or by classNamePart. Its current track is then shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = Podcast36980_Episode.this.getClass().getName();
					if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNamePart)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection with the service disconnects unexpectedly
			serviceBound = false;
			audioService = null;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// cacheBound is set even when the reference is empty, so onStart will not bind again
			// until onStop has cleared the flag.
			cacheBound = true;

			if (audioCache != null) {
				// selectCache makes the shared file the current map; the low-level loadCache only
				// reads it, and a map that is not selected is dropped. mergeAndDelete folds this
				// feed's old cache file into it.
				audioCache.selectCache("audio_cache.dat");
				audioCache.mergeAndDelete("Podcast36980_cache.dat");

				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						// The status label is refreshed first. The stored position is restored
						// only when the service is not on this track, because otherwise
						// progressUpdater and POSITION_CHANGED keep the bar up to date and would
						// be overwritten.
						updateStatusFor(trackItem.uri);
						boolean currentlyPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!currentlyPlaying) {
							restoreProgress(trackItem.uri);
						}
					}

					// The download, cancel and delete items depend on cache state, which could not
					// be read before this point.
					updateCacheMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Callers invoke this first and then use the seekBar field directly, relying on it to fill the
	 * field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * The cache's state wins. The default is used when no cache is bound or the cache reports
	 * NONE or a stale PAUSED. Example: a stream the cache has no record of reports NONE, so PLAYING is shown.
	 */
	private CacheState resolveCacheStatus(String fileUri, CacheState defaultStatus) {
		CacheState status = CacheState.NONE;
		if (audioCache != null) {
			status = audioCache.getState(fileUri);
		}
		if (status == CacheState.NONE || status == CacheState.PAUSED) {
			status = defaultStatus;
		}

		return status;
	}


	/**
	 * -1 means no colour was given. If the activity theme has no toolbar_theme either, tintColor
	 * keeps its previous value. The tint then goes to the play and pause icons and five text
	 * views; views missing from the layout are skipped.
	 */
	private void applyToolbarColor(int mainForegroundColor) {
		if (mainForegroundColor == -1) {
			// No color given - use the text color of the toolbar theme, if there is one
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				mainForegroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
				tintColor = mainForegroundColor;
			}
		} else {
			tintColor = mainForegroundColor;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * startService keeps the audio service running independently of this binding. Binding happens
	 * only when not already bound. Otherwise the seek bar is refreshed straight away, because
	 * onServiceConnected will not run again to do it.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}


	/**
	 * Adds the entry only if its id is not already in the menu, so a second call with the same id
	 * has no effect.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId) {
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			menu.add(0, itemId, 0, titleResourceId);
		}
	}


	/**
	 * STOPPED and READY clear the text, so an idle episode shows no status. Every other state
	 * shows the label its CacheState supplies.
	 */
	private void setStatusText(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((status == CacheState.STOPPED) || (status == CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(Podcast36980_Episode.this));
			}
		}
	}

	/**
	 * Picks how to play the shown track. Local files and assets play directly. A cacheable,
	 * non-stream-only item plays from the cache when cached, streams when playMode is STREAM, and
	 * otherwise starts a download. A remote item that is stream-only or not cacheable does nothing
	 * here. Every play branch sends the seek bar's position as SEEK_TO, so playback resumes where
	 * the bar shows.
	 */
	private void playEpisode(PlayerType playMode) {
		if (playlist != null) {
			if (playlist.hasItem(trackIndex)) {
				// The service receives this playlist and auto-start before the PLAY intent, so the
				// intent's TRACK_INDEX points into the same playlist. If the service is not bound
				// yet, only the intent carries the request.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoStart(true);
				}

				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					if (trackItem.isLocal() || trackItem.isAsset()) {
						Intent playIntent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 2);
						// Seek bar progress is in milliseconds, because its max is the duration
						// times 1000. For example, a 30-minute episode has a max of 1800000, and a
						// bar at 90000 resumes at 1:30.
						int seekTo = getSeekPosition();
						playIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.SEEK_TO", seekTo);
						// The cache may not be bound yet: then there is nowhere to store it.
						if (audioCache != null) {
							audioCache.setProgress(trackItem.uri, seekTo);
						}

						setStatusText(CacheState.PLAYING);

						startAudioService(playIntent);
					} else if (!trackItem.isStreamOnly() && trackItem.isCacheable()) {
						if (audioCache == null) {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						} else if (audioCache.isCached(trackItem.uri)) {
							Intent playIntent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.SEEK_TO", seekTo);
							audioCache.setProgress(trackItem.uri, seekTo);

							// If the service is already streaming this same file, the label stays
							// STREAMING even though a cached copy now exists, because the running
							// playback is still the stream.
							CacheState cacheStatus = CacheState.PLAYING;
							if (audioService != null) {
								if (isCurrentFile(audioService.getCurrentItem().uri)) {
									if (audioService.isStreaming()) {
										cacheStatus = CacheState.STREAMING;
									}
								}
							}
							setStatusText(cacheStatus);

							startAudioService(playIntent);
						} else if (playMode == PlayerType.STREAM) {
							Intent playIntent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.SEEK_TO", seekTo);
							audioCache.setProgress(trackItem.uri, seekTo);

							// The converse case: if the service is already on this file from the
							// cache, the label shows PLAYING rather than STREAMING.
							CacheState cacheStatus = CacheState.STREAMING;
							if (audioService != null) {
								if (isCurrentFile(audioService.getCurrentItem().uri)) {
									if (audioService.isCachedPlayback()) {
										cacheStatus = CacheState.PLAYING;
									}
								}
							}
							setStatusText(cacheStatus);

							startAudioService(playIntent);
						} else if (canDownload(trackItem.uri)) {
							if ((trackItem.uri != null) && (trackItem.uri.length() > 0)) {
								if (StorageUtils.isStorageAvailable()) {
									// The position is stored before the download starts, so the
									// later playback can begin where the bar stood.
									audioCache.setProgress(trackItem.uri, getSeekPosition());

									boolean downloadSuccess = audioCache.download(trackItem.uri, true);
									if (!downloadSuccess) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible at a time. The surrounding buttons area
	 * gets the listener of the visible button, so tapping anywhere on it does the same thing.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false when no cache is bound, which hides every download entry. For example, a
	 * QUEUED file returns false, while a CANCELLED or NONE file returns true.
	 */
	private boolean canDownload(String fileUri) {
		boolean result = false;

		if (audioCache != null) {
			CacheState status = audioCache.getState(fileUri);
			result = (status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING);
		}

		return result;
	}

	/**
	 * Plays in the mode read from preferences in onStart. The context menu's stream entry forces
	 * STREAM instead.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playEpisode(playbackMode);

			Podcast36980_Episode.this.getActivityTitleForAnalytics();
		}
	}
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Reacts to audio service broadcasts. State events for this screen's track update the buttons,
	 * blink and status; events for anything else reset the screen to idle. Position events move
	 * the bar and persist it, and track changes follow the service within this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.ustadyusufmansur.broadcast.STATE_CHANGED".equals(action)) {
				String serviceState = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.STATE");
				int playerType = intent.getIntExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.ustadyusufmansur.extra.CURRENT_ITEM");
				// Any event for another player type, or for a track other than the one shown,
				// resets this screen to its idle look and goes no further. The bar keeps the shown
				// episode's position unless the service is on its track.
				if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameItem(playlist.getCurrentItem())) {
					if (isCurrentTrack()) {
						resetSeekBar();
					}
					updateControlButtons(false);
					startBlink();
					return;
				}

				// PlaybackState.valueOf throws if the STATE extra is missing or is not the name of
				// a constant, so the service must always send one.
				PlaybackState playbackState = PlaybackState.valueOf(serviceState);
				updateControlButtons(playbackState == PlaybackState.Playing);
				if (playbackState == PlaybackState.Playing) {
					updateSeekBar();
					startBlink();
					// A stream is labelled STREAMING, as the play button labels it.
					setStatusText(audioService != null && audioService.isStreaming() ? CacheState.STREAMING : resolveCacheStatus(getCurrentFileName(), CacheState.PLAYING));
				} else if (playbackState == PlaybackState.Paused) {
					stopBlink();
					setStatusText(CacheState.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					resetSeekBar();
					startBlink();
					setStatusText(resolveCacheStatus(getCurrentFileName(), CacheState.STOPPED));
				} else if (playbackState == PlaybackState.Preparing) {
					startBlink();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							// Buffering is shown only for a cacheable item that has no cached
							// copy. A cached or local file starts without that message.
							if (item.isCacheable() && ((audioCache == null) || !audioCache.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				} else {
					// Any other state leaves the screen as it is and skips the menu refresh below.
					return;
				}

				// The go-to-track item is re-evaluated only when playback starts, since that is
				// when the service's current track can move away from the shown one.
				if (PlaybackState.valueOf(serviceState) == PlaybackState.Playing) {
					updateGoToTrackItem();
				}
			} else if ("com.zalnodor.ustadyusufmansur.broadcast.POSITION_CHANGED".equals(action)) {
				String filePath = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FILE");
				// Only the shown file moves the bar. Its position is also written to the cache, so
				// reopening the episode restores it.
				if (isCurrentFile(filePath)) {
					int seekPosition = intent.getIntExtra("com.zalnodor.ustadyusufmansur.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatPosition(seekPosition));
					}
					if (audioCache != null) {
						audioCache.setProgress(filePath, seekPosition);
					}
				}
			} else if ("com.zalnodor.ustadyusufmansur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.zalnodor.ustadyusufmansur.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track in this playlist unless that track is
				// already shown.
				int track = intent.getIntExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", -1);
				if (track != trackIndex && isPlaylistActive()) {
					loadTrack(track);
				}
			} else if ("com.zalnodor.ustadyusufmansur.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the service is bound. Otherwise the event is
				// dropped.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reports download progress, cancellation and failure for the shown file only. Events for
	 * other URIs, or with an empty FROM_URI, are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						long progressBytes = intent.getLongExtra("com.zalnodor.ustadyusufmansur.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.zalnodor.ustadyusufmansur.extra.TOTAL_BYTES", 0);
						// A total of 0 means the size is unknown. In that case only the bytes
						// received so far are shown, and the progress bar is left untouched.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgressText(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts pass through scaleBytes before reaching the
							// int-based ProgressBar, which keeps the bar's max and progress on the
							// same scale.
							int progress = TimeFormatter.scaleBytes(progressBytes);
							int total = TimeFormatter.scaleBytes(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								// The bar disappears once progress reaches total. For example, 5
								// MB of 5 MB hides it, while 4 MB of 5 MB shows it.
								downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatBytesText(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						updateCacheMenuItems();
					}
				}
			} else if ("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						setStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if ("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service events for the shown file. It refreshes the status text, hides the
	 * download bar and updates the menu items; a loaded cache also restores the saved position.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FILENAME");
				if (cacheFileName != null) {
					// Both the shared cache file and this feed's older per-feed file count,
					// because either can be the one being loaded while they are merged.
					if (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast36980_cache.dat")) {
						updateCacheMenuItems();
						// The stored position is read again, as the cache bound before its file
						// was in.
						AudioItem trackItem = playlist != null ? playlist.getItem(trackIndex) : null;
						// Skipped when the service is on this track, since the live position then
						// wins over the stored one.
						if (trackItem != null && !isCurrentTrack()) {
							restoreProgress(trackItem.uri);
						}
					}
				}
			} else if ("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusText(CacheState.DOWNLOADED);
						if (audioCache != null && playlist != null) {
							// -1 means the service is not on this episode. In that case the state
							// is stored without a position.
							int currentPosition = -1;
							// The service's position is used only when it is on this episode. It
							// is saved together with the DOWNLOADED state, so a later play from
							// the cached file resumes there.
							if (isCurrentTrack()) {
								currentPosition = audioService.getPosition();
							}
							if (currentPosition != -1) {
								audioCache.setProgressState(fileUri, currentPosition, CacheState.DOWNLOADED);
							} else {
								audioCache.setState(fileUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// Shows "deleted" for 4.5 seconds, then replaces it with the service's
						// playing or paused state, or else the cache's state for the shown file,
						// and refreshes the menu.
						if (uiHandler != null) {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheState.PAUSED);
										} else if (audioCache != null) {
											setStatusText(audioCache.getState(getCurrentFileName()));
										}
									} else if (audioCache != null) {
										setStatusText(audioCache.getState(getCurrentFileName()));
									}

									updateCacheMenuItems();
								}
							}, 4500L);
						}

						// The toast appears at once, alongside the status text, before the delayed
						// refresh runs.
						Toast.makeText(Podcast36980_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						setStatusText(CacheState.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filePath = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FILE");
				if ((filePath != null) && (filePath.length() > 0)) {
					if (filePath.equals(getCurrentFileName())) {
						String status = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.STATUS");
						if (status != null) {
							// CacheState.valueOf throws if STATUS is not the name of a constant. A
							// null STATUS is filtered out just above.
							CacheState cacheStatus = CacheState.valueOf(status);
							setStatusText(cacheStatus);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on. Compare
	 * isCurrentTrack, which also requires the shown track.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True for QUEUED or DOWNLOADING. This decides whether the cancel entries are offered. With no
	 * cache bound it is always false.
	 */
	private boolean isQueued(String fileUri) {
		boolean result = false;
		if (audioCache != null) {
			CacheState status = audioCache.getState(fileUri);
			result = (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
		}

		return result;
	}

	/**
	 * Stricter than isPlaylistActive: the service must hold this playlist and be positioned at the
	 * shown index. For example, if it plays track 5 of this playlist while track 2 is shown, this
	 * returns false.
	 */
	private boolean isCurrentTrack() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Empty or null URIs never match. That keeps getCurrentFileName's "" fallback from matching an
	 * event that carries no file.
	 */
	private boolean isCurrentFile(String fileUri) {
		return (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileName());
	}

	/**
	 * Does nothing unless the service is on the shown track. The cache is marked PAUSED before the
	 * PAUSE intent is sent, and resolveCacheStatus later treats that mark as stale.
	 */
	private void pausePlayback() {
		boolean playlistActive = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		if (!playlistActive) {
			return;
		}

		if (audioCache != null) {
			audioCache.setState(getCurrentFileName(), CacheState.PAUSED);
		}
		Intent pauseIntent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(pauseIntent);
	}


	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns 0 when the seek bar is not in the layout, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}


	/**
	 * Without a bound cache the status text is left as it was.
	 */
	private void updateStatusFor(String currentFileName) {
		if (audioCache != null) {
			setStatusText(audioCache.getState(currentFileName));
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Every URI comparison relies
	 * on this never being null.
	 */
	private String getCurrentFileName() {
		String fileUri = "";
		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem != null) {
				fileUri = trackItem.uri;
			}
		}

		return fileUri;
	}

	/**
	 * Zero or negative stored progress leaves the bar unchanged, so a never-played episode keeps
	 * whatever loadTrack or updateSeekBar set.
	 */
	private void restoreProgress(String fileUri) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(fileUri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatPosition(progress));
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36980_activity_title);
	}


	/**
	 * Shows the item when the service holds this playlist and its current track differs from the
	 * shown one, for example when track 5 plays while track 2 is shown. The menu is rebuilt only
	 * when visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean visible = goToTrackItem.isVisible();
			boolean show = false;

			if (audioService != null) {
				if ((trackIndex != -1) && isPlaylistActive()) {
					if ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)) {
						show = true;
					}
				}
			}

			if (visible != show) {
				goToTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Compares each item's desired visibility with its present one and rebuilds the menu only on a
	 * change. Progress broadcasts call this often, so the comparison keeps the menu from being
	 * rebuilt on every tick. Without a cache or playlist, all three items are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean invalidate = false;
		if ((audioCache != null) && (playlist != null)) {
			String currentFileUri = getCurrentFileName();
			AudioItem trackItem = playlist.getItem(trackIndex);
			boolean cacheable = (trackItem != null) && trackItem.isCacheable() && !audioCache.isCached(currentFileUri);


			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean show = cacheable && canDownload(currentFileUri);
				if (visible != show) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel is offered here only while DOWNLOADING, and download only when
				// canDownload allows it, so the two items are never both visible.
				boolean show = cacheable && (audioCache != null) && (audioCache.getState(currentFileUri) == CacheState.DOWNLOADING);
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete needs a cached file, so it tests the item, not the not-yet-cached flag.
				boolean show = (trackItem != null) && trackItem.isCacheable() && audioCache.isCached(getCurrentFileName());
				if (visible != show) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared ParentLookup for the
		// "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens, taken from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36980_activity_title);

		// Inflates the episode controls into the stub. NO_ID keeps whatever id the
		// episode_controls layout gives its root, instead of renaming it. If inflation yields
		// nothing, the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View viewStubContent = viewStub.inflate();
			if (viewStubContent == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Play, pause and the buttons area each open the same context menu on long press.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Toggles the visibility of the current time text on each tick
		blinker = new Blinker(new Runnable() {
			@Override
			public void run() {
				if (currentTimeText != null) {
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		if (podcastId == -1) {
			podcastId = ActivityIds.getId(this, "com.zalnodor.ustadyusufmansur.Podcast36980");
		}

		// Restores the shown index after recreation. onStart then loads it once a playlist is
		// available.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast36980_PlaylistManager.getCurrentPlaylist();
					loadTrack(track);
				}
			}
		}

		// Loads the ad into the content ad container now; onDelayedAdLoad loads it again later.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front, even before playback
		// starts.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks for the toolbar theme's text colour until onToolbarSwatchReady supplies a
		// swatch.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCache != null) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);

				// A cacheable track that is not yet cached gets the download and stream choices.
				// Anything else gets plain play, pause and stop.
				boolean cacheable = (trackItem != null) && trackItem.isCacheable() && !audioCache.isCached(getCurrentFileName());
				if (cacheable) {
					if (allowCacheActions && canDownload(getCurrentFileName())) {
						addMenuItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentFileName())) {
						addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = true;
					if (audioCache != null) {
						CacheState status = audioCache.getState(getCurrentFileName());
						// Streaming is not offered while the file is already streaming,
						// downloading, downloaded, playing or paused.
						if ((status == CacheState.STREAMING) || (status == CacheState.DOWNLOADING) || (status == CacheState.DOWNLOADED) || (status == CacheState.PLAYING) || status == (CacheState.PAUSED)) {
							canStream = false;
						}
					}
					if (canStream) {
						addMenuItem(menu, MENU_ID_PLAY_FROM_STREAM, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// With no service bound, isCurrentTrack is false, so PLAY is always added in
					// this branch.
					if (audioService == null) {
						if (!isCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
						}
					} else {
						if (!isCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
						}
					}
				}
				// Rewind is offered only once the bar has moved past 0.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
					}
				}
				// Delete appears whenever a cached copy exists, whichever branch ran above.
				if (audioCache.isCached(getCurrentFileName())) {
					addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore which episode was shown.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ID_PLAY:
				playEpisode(playbackMode);

				getActivityTitleForAnalytics();

				return true;
			case MENU_ID_PLAY_FROM_STREAM:
				playEpisode(PlayerType.STREAM);

				getActivityTitleForAnalytics();
				return true;
			case MENU_ID_PAUSE:
				// Pause is sent only if the service is on the shown track. pausePlayback repeats
				// the same check.
				if (isCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case MENU_ID_STOP:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case MENU_ID_REWIND:
				if (isPlaylistActive()) {
					// The service seeks to 0, and the cache progress of the playlist's current
					// item is reset. The bar is reset only if that item is also the shown track.
					audioService.seekTo(0);
					if ((audioCache != null) && (playlist != null)) {
						AudioItem trackItem = playlist.getCurrentItem();
						if (trackItem != null) {
							audioCache.setProgress(trackItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case MENU_ID_DOWNLOAD:
				if (audioCache != null) {
					audioCache.download(getCurrentFileName(), false);
				} else {
					// With no cache bound, the download request goes to the cache service as an
					// intent, with AUTOPLAY false.
					Intent intent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case MENU_ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						// A new id from IdGenerator goes into the autoplay PendingIntent built for
						// this playlist and track. The intent is handed to the cache with the
						// download, either directly or as the AUTOPLAY_INTENT extra.
						int uniqueIntentId = IdGenerator.next();
						PendingIntent pendingPlayIntent = Podcast36980.createAutoplayIntent(this, playlist, trackIndex, trackItem.title, uniqueIntentId);
						if (audioCache != null) {
							audioCache.downloadWithOptions(getCurrentFileName(), false, true, pendingPlayIntent);
						} else {
							Intent intent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY", true);
							intent.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY_INTENT", pendingPlayIntent);

							startService(intent);
						}

						getActivityTitleForAnalytics();
					}
				}
				return true;
			case MENU_ID_CANCEL_DOWNLOAD:
				if (audioCache != null) {
					// Cancel has no intent fallback, so without a bound cache nothing happens.
					audioCache.cancelDownload(getCurrentFileName());
				}
				return true;
			case MENU_ID_DELETE:
				if (audioCache != null) {
					audioCache.deleteCache(getCurrentFileName());
				} else {
					Intent intent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		Intent intent;
		switch (id) {
			// The toolbar's download, cancel and delete items follow the same paths as the
			// matching context menu entries.
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFileName());
				}
				return true;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteCache(getCurrentFileName());
				} else {
					intent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			case R.id.preferences:
				// Launch Preference activity
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if ((audioCache != null) && (playlist != null)) {
						AudioItem trackItem = playlist.getCurrentItem();
						if (trackItem != null) {
							audioCache.setProgress(trackItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.goto_current_track:
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					// This local variable shadows the field. It is the playlist's current track,
					// and loadTrack then makes it the shown one.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			// Builds "title (author, artist, date) uri", with absent parts omitted. For example,
			// author A, artist B and no date give "T (A, B) " followed by the URI. The date is
			// formatted with abbreviated month names.
			case R.id.share:
				String message = "";
				String sharedText = getTitle().toString();
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						String title = playlistItem.title;
						String author = playlistItem.author;
						String artist = playlistItem.artist;
						String date = playlistItem.publishDate;
						boolean hasAuthor = (author != null) && (author.length() > 0);
						boolean hasArtist = (artist != null) && (artist.length() > 0);
						boolean hasDate = (date != null) && (date.length() > 0);
						if (hasAuthor || hasArtist || hasDate) {
							message = title + " (";
							if (hasAuthor) {
								message += author;
								if (hasArtist) {
									message += ", " + artist;
								}
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										message += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasArtist) {
								message += artist;
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										message += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null) {
									message += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title = message + ")";
						}

						message = title + " " + playlistItem.uri;
					}
					sharedText = message;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string and offered to any app that
				// accepts plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These item references are kept for the visibility updates that run between menu
		// rebuilds.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The three-argument overload from the base activity finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes every item's visibility whenever the menu is rebuilt, using the same rules as
	 * updateGoToTrackItem and updateCacheMenuItems.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// For example, if the playlist's current index is 4 while index 2 is shown, the
				// go-to item is visible. An index of -1 hides it.
				goToTrackItem.setVisible(playlistActive && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		if (allowCacheActions && (audioCache != null) && (playlist != null)) {
			String currentFileUri = getCurrentFileName();
			AudioItem trackItem = playlist.getItem(trackIndex);
			boolean cacheable = (trackItem != null) && trackItem.isCacheable() && !audioCache.isCached(currentFileUri);
			if (downloadItem != null) {
				downloadItem.setVisible(cacheable && canDownload(currentFileUri));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateCacheMenuItems, a QUEUED download also shows cancel here.
				cancelDownloadItem.setVisible(cacheable && isQueued(currentFileUri));
			}
			if (deleteItem != null) {
				// As in updateCacheMenuItems: the item must be cacheable and its file cached.
				deleteItem.setVisible((trackItem != null) && trackItem.isCacheable() && audioCache.isCached(getCurrentFileName()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The manager's playlist is taken only if none was set yet, so a playlist adopted from the
		// service survives a stop and start.
		if (playlist == null) {
			playlist = Podcast36980_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				int track = -1;
				if (intent != null) {
					track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}
		// The default mode is read again on every start, so a preference changed elsewhere applies
		// on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The START intent is only bound, not started. BIND_AUTO_CREATE creates the service if
			// needed, and startAudioService starts it properly once playback is requested.
			Intent intent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			Intent intent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCache != null) {
				audioCache.selectCache("audio_cache.dat");
				audioCache.mergeAndDelete("Podcast36980_cache.dat");
			}
		}

		// Each receiver is created only when its field is null. onStop clears the fields, so each
		// start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.ustadyusufmansur.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.ustadyusufmansur.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.ustadyusufmansur.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.ustadyusufmansur.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.ustadyusufmansur.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ERROR");
			// The receiver handles these two as well: LOADED refreshes the menu once the cache
			// file is read, DOWNLOADING once a download starts.
			filter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.LOADED");
			filter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Brings the bar and buttons up to date if the service is still bound from before.
		updateSeekBar();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved while audioCache still refers to the bound service, which is cleared
		// just below.
		AudioCacheService.saveCache(this, audioCache);

		// Unbinds even a binding that is still pending, so a late onServiceConnected does not
		// arrive for a stopped screen.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheConnecting) {
			unbindService(cacheConnection);

			cacheBound = false;
			cacheConnecting = false;
			audioCache = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Drops these view references so that the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Always finds the seek bar anew. When the service is on the shown track, max and position
	 * come from the service and the once-a-second updater is started. Otherwise the cache's saved
	 * progress is shown. With no service bound, nothing past the lookup runs.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null) {
			boolean playlistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean trackPlaying = playlistActive && audioService.currentTrackIndex == trackIndex;
			if (audioService.hasTrack() && trackPlaying) {
				// The max uses the service's duration here, while loadTrack uses the feed's
				// duration in seconds times 1000. The same milliseconds scale lets positions from
				// either source fit the bar.
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatPosition(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					setTotalTime(TimeFormatter.formatPosition(totalDuration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// The first tick is queued one second ahead, and progressUpdater requeues
					// itself while playback lasts.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem trackItem = null;
				if (playlist != null) {
					trackItem = playlist.getItem(trackIndex);
				}
				if ((audioCache != null) && (trackItem != null)) {
					int savedProgress = audioCache.getProgress(trackItem.uri);
					if (savedProgress > 0) {
						seekBar.setProgress(savedProgress);
						setCurrentTime(TimeFormatter.formatPosition(savedProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only when it is on the shown track. The position is
			// always written to the cache, so a later play starts from it.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean trackPlaying = playlistActive && audioService.currentTrackIndex == trackIndex;
						if (trackPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatPosition(progress));
						if (audioCache != null) {
							audioCache.setProgress(getCurrentFileName(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			// The buttons show pause only if the service is playing this track. Playing another
			// track shows play.
			boolean isPlaying = audioService.isPlaying() && trackPlaying;
			updateControlButtons(isPlaying);
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}


	/**
	 * Does nothing until currentTimeText has been looked up by setCurrentTime. The text is made
	 * visible at once so that each blink starts from shown.
	 */
	private void startBlink() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * An index with no item is ignored, and trackIndex changes only when the item exists. The
	 * method fills the text views, restores status, progress and duration from the cache and the
	 * feed, and then applies the service's current state the same way the STATE_CHANGED handler
	 * does.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(index);
			if (trackItem != null) {
				trackIndex = index;

				String title = trackItem.title;
				String description = trackItem.description;
				String date = "";
				if ((trackItem.publishDate != null) && (trackItem.publishDate.length() > 0)) {
					Date parsedDate = DateParser.parse(trackItem.publishDate);
					Date now = new Date();
					if (parsedDate != null) {
						// Shows the publish date as an abbreviated relative span such as "3 days
						// ago". A date that cannot be parsed is shown as it was given.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = trackItem.publishDate;
					}
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				String trackText = "";
				if (trackIndex != -1) {
					if (playlist != null) {
						// The shown number is 1-based. For example, trackIndex 0 in a playlist of
						// 12 shows 1 and 12 in the x_of_y string.
						trackText = Podcast36980_Episode.this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());

						if (trackTextView != null) {
							trackTextView.setText(trackText);
							trackTextView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if ((date != null) && date.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					descriptionTextView.setText((description == null) ? getString(R.string.no_description) : description);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				String artist = "";
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

				updateStatusFor(trackItem.uri);
				CacheState status = CacheState.NONE;
				if (audioCache != null) {
					status = audioCache.getState(trackItem.uri);
				}
				// The download bar stays up only while this file is DOWNLOADING. Otherwise any bar
				// left from another episode is hidden.
				if (status != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreProgress(trackItem.uri);

				if (trackItem.durationSeconds > 0) {
					String durationText = TimeFormatter.formatDuration(trackItem.durationSeconds);
					setTotalTime(durationText);
					if (getSeekBar() != null) {
						// Seconds are turned into the bar's milliseconds. For example, 1800
						// seconds gives a max of 1800000.
						seekBar.setMax(trackItem.durationSeconds * 1000);
					}
				}

				updateGoToTrackItem();
				updateCacheMenuItems();

				if (audioService != null) {
					updateControlButtons(audioService.isPlaying());

					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						// The label is STREAMING only if the service is streaming this very file.
						// Otherwise the cache state wins, with PLAYING as the fallback.
						setStatusText(isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : resolveCacheStatus(getCurrentFileName(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						setStatusText(resolveCacheStatus(getCurrentFileName(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isCacheable() && ((audioCache == null) || !audioCache.isCached(item.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Also clears the time text when the seek bar is missing from the layout.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Reached when the activity is reused for a new episode. The manager's playlist replaces the
	 * current one only if it exists, and a TRACK_INDEX of -1 keeps the episode already shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist activePlaylist = Podcast36980_PlaylistManager.getCurrentPlaylist();
			if (activePlaylist != null) {
				playlist = activePlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	// Updates the seek bar every second while the current track is playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean trackPlaying = playlistActive && (audioService.currentTrackIndex == trackIndex);
				if (trackPlaying) {
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatPosition(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad into the same container that onCreate used.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int mainBackColor, int mainForegroundColor) {
		// -1 means no background swatch, so the backgrounds are left alone while the foreground
		// tint is still applied.
		if (mainBackColor != -1) {
			toolbarColor = mainBackColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(mainForegroundColor);
	}
}

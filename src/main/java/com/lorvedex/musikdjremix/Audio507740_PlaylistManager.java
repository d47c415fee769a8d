/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome as a
 * local broadcast and writes a status name to shared preferences. onHandleIntent picks a path by
 * action suffix: LOAD goes through loadPlaylist with an age check, EXPAND rebuilds the current
 * playlist from four string-array resources and may then call savePlaylist, and SAVE writes the
 * current playlist. The last loaded or expanded playlist sits in a static field that EXPAND and
 * SAVE read. CANCEL is acted on in onStartCommand on the main thread, which marks the store and
 * builder cancelled while work may be running. Other components read progress through the static
 * helpers, which consult the stored status rather than a service instance.
 */
package com.lorvedex.musikdjremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio507740_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker replaces it in loadPlaylist and savePlaylist while
	 * onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	
	/**
	 * Volatile for the same reason; assigned only by EXPAND.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Set only by CANCEL and never reset here, so once set, a later LOAD on this instance reports
	 * CANCELLED_LOADING and a later EXPAND stops early.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the status that broadcasts read; setStatus also writes it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio507740_PlaylistManager() {
		super("Audio507740_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any intent is handled, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone while status is SAVING; a load or a save under any other
		// status is marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because intents are handled one at a
			// time, so a queued CANCEL would only be seen after the running job ended.
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service also leads to onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			String filename;
			
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME");
				// The default is DateUtils.DAY_IN_MILLIS, 24 hours. A value of 0 or less turns the
				// age check off.
				long maxAgeMillis = intent.getLongExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING, without touching
				// storage.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins even when a playlist came back; the builder check also covers
				// a builder left from an earlier EXPAND on this instance.
				if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if(playlist != null) { // loaded successfully
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else {
					// Reached for NOT_FOUND, STALE or ERROR_LOADING, which the STATUS extra
					// carries.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the shared playlist; with none loaded it ends in
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				// A missing extra leaves 0, and getStringArray throws Resources.NotFoundException
				// for an ID that does not exist.
				int filesArrayResId = intent.getIntExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayResId = intent.getIntExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descMarkupArrayResId = intent.getIntExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeArrayResId = intent.getIntExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				filename = intent.getStringExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME");
				// A null filename still passes the empty check: with SAVE_AFTER_EXPANDING true,
				// savePlaylist then rejects it and ends in ERROR_SAVING.
				boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist expandedPlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if(playlist != null) {
					Resources res = getResources();
					if(res != null) {
						// Only id, title and the metadata copied below come from the loaded
						// playlist; its tracks come from the four arrays.
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if(playlistBuilder != null) {
							String[] filesArray = res.getStringArray(filesArrayResId);
							String[] titlesArray = res.getStringArray(titlesArrayResId);
							String[] descMarkupArray = res.getStringArray(descMarkupArrayResId);
							String[] trackTypeArray = res.getStringArray(trackTypeArrayResId);
							playlistBuilder.description = playlist.description;
							playlistBuilder.author = playlist.author;
							playlistBuilder.category = playlist.category;
							playlistBuilder.imageUrl = playlist.imageUrl;
							expandedPlaylist = playlistBuilder.addTracks(filesArray, titlesArray, descMarkupArray, trackTypeArray).build();
						}
					}
				}
				
				// The builder may have been cancelled from the main thread while build ran.
				if(playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the broadcast and before the shared playlist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving moves the status on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null shared playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				Playlist playlist = currentPlaylist;
				String saveFilename = intent.getStringExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, saveFilename);
				
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable, failed, cancelled or stale. The status
	 * says which, except that a cancelled read leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if(playlistStore != null) {
			try {
				// The clock is read before the load, so age is measured from the start of the
				// read.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if( ! playlistStore.isCancelled() && ! playlistStore.isFailed()) {
					long age = currentTimeMillis - playlistStore.timestamp;
					// A future timestamp counts as stale. With maxAgeMillis DateUtils.DAY_IN_MILLIS, a file
					// written 25 hours ago gives age 90000000, so STALE.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist, never a stale one.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for NOT_FOUND to be told apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared store lets CANCEL reach the save, while onDestroy leaves it
			// running because status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if(playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning skips the error report below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
				
			}
		}
		
		// error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Persisted with commit, which writes before returning, so getStatus elsewhere sees the change
	 * even when no service is running.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes before returning, unlike apply, so a reader in another component sees the
		// change at once.
		SharedPreferences prefs = getSharedPreferences("com.lorvedex.musikdjremix.Audio507740.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
	 * a name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences("com.lorvedex.musikdjremix.Audio507740.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				returnStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return returnStatus;
	}
	
	static boolean isExpanding(ContextWrapper caller) {
		return (getStatus(caller) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers go through getStatus, so they answer from the stored status even when the
	 * service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns the age check off, so an intent made here loads the file however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio507740_PlaylistManager.class);
		intent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * STATUS is always set from the current status; FILENAME and PLAYLIST_ID are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Prefixes action and broadcast names only; extra keys use their own fixed prefix.
	 */
	public static String getActionPrefix() {
		return "com.lorvedex.musikdjremix.Audio507740.PlaylistManager.";
	}
	
}

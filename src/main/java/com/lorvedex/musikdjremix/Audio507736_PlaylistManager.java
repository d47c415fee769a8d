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


/**
 * Handles LOAD, EXPAND, SAVE and CANCEL actions. Status is kept in shared preferences under NS so
 * other components can read it with getStatus. Results go out as local broadcasts.
 */
public class Audio507736_PlaylistManager extends IntentService   {

	//Configurable Variables
	private final static String NS = "com.lorvedex.musikdjremix.Audio507736.PlaylistManager";
	// Extras use a prefix without the activity name.
	private final static String EXTRA_NS = "com.lorvedex.musikdjremix.PlaylistManager";

	//Working Variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore ioTask;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives each service instance; it is replaced only after a fresh load or a
	 * finished expansion.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;



	static void setCurrentPlaylist( Playlist playlist ){
		currentPlaylist = playlist;
	}//end method

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}//end method


	//Constructor
	public Audio507736_PlaylistManager(){
		super( "Audio507736_PlaylistManager" );
	}//end constructor


	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}//end method


	public void onDestroy(){
		// Stop any running load or expansion.
		if ( status != PlaylistStatus.SAVING ) {
			if ( ioTask != null )
				if ( ioTask.isLoading() || ioTask.isSaving() )
					ioTask.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}//end if
		if ( expander != null )
			if ( expander.isRunning() || expander.isPending() )
				expander.cancel();
		super.onDestroy();
	}//end method




	/**
	 * CANCEL is acted on here because onHandleIntent takes intents one at a time, so it would only
	 * see CANCEL after the running job ends. The intent is still queued, and it does nothing
	 * there.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ){
		if ( intent != null ) {
			if ( "com.lorvedex.musikdjremix.Audio507736.PlaylistManager.action.CANCEL"
			     .equals( intent.getAction() ) ) {
				cancelled = true;
				if ( ioTask != null )
					ioTask.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if ( expander != null )
					expander.cancel();
				stopSelf();
			}//end if
		}//end if
		return super.onStartCommand( intent, flags, startId );
	}//end method


	protected void onHandleIntent( Intent intent ){
		if ( intent != null ) {
			final String action = intent.getAction();

			if ( "com.lorvedex.musikdjremix.Audio507736.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String fname = intent.getStringExtra( EXTRA_NS + ".extra.FILENAME" );
				// Defaults to 24 hours. createLoadIntent sends 0, which turns the age check off.
				final long timeLimit = intent.getLongExtra(
						EXTRA_NS + ".extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS   // 24 hours
				);
				// A null name gives an error broadcast with no filename extra.
				if ( fname == null || "".equals( fname ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fname, null );
					return;
				}//end if

				final Playlist fresh = loadPlaylist( fname, timeLimit );

				// A cancel from any source wins over the load result, even a fresh one.
				if ( !cancelled &&
				     ( ioTask == null || !ioTask.isCancelled() ) &&
				     ( expander == null || !expander.isCancelled() )
					) {
					if ( fresh != null ) {       // when status = FRESH
						if( fresh != null ){
							final Intent bcast = new Intent();
							bcast.setAction(
									"com.lorvedex.musikdjremix.Audio507736.PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
							bcast.addCategory( Intent.CATEGORY_DEFAULT );
							// This is only assigned while nothing is cancelled.
							currentPlaylist = fresh;
							bcast.putExtra( EXTRA_NS + ".extra.FILENAME", fname );
							bcast.putExtra(
									EXTRA_NS + ".extra.PLAYLIST_ID",
									fresh.id
							);
							// ----Send----.
							broadcastManager.sendBroadcast( bcast );
						}//end if
					} else {  // not loaded; status tells why
						// A null result means STALE, NOT_FOUND or ERROR_LOADING. The status name
						// lets receivers tell these apart.
						final Intent msg = new Intent();
						msg.setAction(
								"com.lorvedex.musikdjremix.Audio507736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);
						msg.addCategory( Intent.CATEGORY_DEFAULT );
						msg.putExtra( EXTRA_NS + ".extra.STATUS", status.name() );
						msg.putExtra( EXTRA_NS + ".extra.FILENAME", fname );
						// ----Send----.
						broadcastManager.sendBroadcast( msg );
					}//end if
				} else {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( fname, null );
				}//end if

			} else if ( "com.lorvedex.musikdjremix.Audio507736.PlaylistManager.action.EXPAND".equals(
					action
			) ){

				setStatus( PlaylistStatus.EXPANDING );
				final Playlist playlist = currentPlaylist;

				if( playlist != null ){

					final String pId = playlist.id;
					// A missing extra gives id 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					final int filesRes =
							intent
									.getIntExtra(
											EXTRA_NS + ".extra.FILES_RES_ID",
											0
									);
					final int titlesRes =
							intent
									.getIntExtra(
											EXTRA_NS + ".extra.TITLES_RES_ID",
											0
									);
					final int descRes =
							intent
									.getIntExtra(
											EXTRA_NS + ".extra.DESCRIPTIONS_RES_ID",
											0
									);
					final int trackTypesRes =
							intent
									.getIntExtra(
											EXTRA_NS + ".extra.TRACK_TYPES_RES_ID",
											0
									);

					final String filename =
							intent.getStringExtra( EXTRA_NS + ".extra.FILENAME" );
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							( !"".equals( filename ) ) &&
							intent
									.getBooleanExtra(
											EXTRA_NS +
											".extra.SAVE_AFTER_EXPANDING",
											false
									);

					////////////////////// Expansion
					//Expand the existing playlist into expanded.
					Playlist expanded = null;

					// A cancel that arrived before this point skips building altogether.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					} else if( playlist != null ){
						final Resources resources = getResources();
						if( resources != null ){
							expander = new Playlist.PlaylistBuilder(
									playlist.id,
									playlist.name
							);
							if( expander != null ){
								final String[] files =
										resources.getStringArray( filesRes );
								final String[] titles =
										resources.getStringArray( titlesRes );
								final String[] descriptions =
										resources.getStringArray( descRes );
								final String[] trackTypes =
										resources.getStringArray( trackTypesRes );
								expander.title = playlist.title;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expanded =
										expander
												.addTracks(
														files,
														titles,
														descriptions,
														trackTypes
												)
												.build();
							}//end if
						}//end if R
					}//end if

					////////////////////// Post-Expansion Processing
					if ( expander != null && expander.isCancelled() ) {
						// A builder cancelled during the build wins over any playlist it returned.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, pId );
						return;
					}//end if

					if ( expanded != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService receives the expanded playlist, before currentPlaylist
						// becomes expanded.
						AudioService.onPlaylistExpanded( expanded );

						if ( expanded != null ) {
							final Intent bcast = new Intent();
							bcast.setAction(
									"com.lorvedex.musikdjremix.Audio507736.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							bcast.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expanded;
							bcast.putExtra( EXTRA_NS + ".extra.PLAYLIST_ID", expanded.id );
							// ----Send----.
							broadcastManager.sendBroadcast( bcast );
						}//end if

						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist( expanded, filename );
						}//end if
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, pId );
					}//end if


				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}//end if null playlist

			} else if ( "com.lorvedex.musikdjremix.Audio507736.PlaylistManager.action.SAVE".equals(
					action
			) ){

				// Saves whatever currentPlaylist holds when this intent is handled.
				setStatus( PlaylistStatus.SAVING );

				final String filename =
						intent.getStringExtra( EXTRA_NS + ".extra.FILENAME" );

				savePlaylist(
						currentPlaylist,
						filename
				);

			} else if ( "com.lorvedex.musikdjremix.Audio507736.PlaylistManager.action.CANCEL".equals(
					action
			) ){
				// Handled in onStartCommand.
			}//end if
		}//end if - not null

	}//end method


	/**
	 * Returns a playlist only when it is fresh, and null otherwise. A cancelled store leaves the
	 * status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(
			final String fname,
			final long timeLimit
	){
		Playlist fresh = null;
		ioTask = new Playlist.PlaylistStore();
		if ( ioTask != null ) {
			// ----Load----
			try {
				// Taken before the load so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				ioTask.load( this, fname );
				if ( !ioTask.isCancelled() && !ioTask.isFailed() ) {
					final long timeStamp = ioTask.timestamp;
					final long age = now - timeStamp;
					// With the 24-hour limit, a file saved 25 hours ago has an age of 90000000,
					// which is over DateUtils.DAY_IN_MILLIS, so it is STALE. A timestamp in the future also
					// counts as stale. A limit of 0 or less skips this check.
					if ( timeLimit > 0 && ( age < 0 || age > timeLimit ) ) {
						setStatus( PlaylistStatus.STALE );
					} else {
						fresh = ioTask.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( fresh );
					}//end if
				} else if ( ioTask.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}//end if
			} catch ( final FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}//end try
		}//end if
		return fresh;
	}//end method


	/**
	 * Success broadcasts PLAYLIST_SAVED and returns. An IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String filename
	){
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}//end if - null
		setStatus( PlaylistStatus.SAVING );

		// ioTask now holds the save task, and onDestroy leaves it running while the status is
		// SAVING.
		ioTask = new Playlist.PlaylistStore( playlist );
		if ( ioTask == null ) {
			return;
		}//end if - null

		// ---- Save Playlist State ----
		try {
			ioTask.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			final Intent bcast = new Intent();
			bcast.setAction(
					"com.lorvedex.musikdjremix.Audio507736.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			bcast.addCategory( Intent.CATEGORY_DEFAULT );
			bcast.putExtra( EXTRA_NS + ".extra.FILENAME", filename );
			// ----Send----.
			broadcastManager.sendBroadcast( bcast );
			return;

		} catch ( final IOException e ) {
			e.printStackTrace();
		}//end try

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}//end method


	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns. The value stays until the next call.
	 */
	private void setStatus( final PlaylistStatus status ){
		this.status = status;
		SharedPreferences playlistPrefs =
				getSharedPreferences( NS, Context.MODE_PRIVATE );
		if ( playlistPrefs != null ) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}//end if
		}//end if
	}//end method


	//See if there is already a playlist in progress in this preferences file.
	//If there is, then status will be there.
	static PlaylistStatus getStatus( ContextWrapper context ){
		// Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException
		// for a name that is not in PlaylistStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistPrefs = context.getSharedPreferences(
				NS,
				Context.MODE_PRIVATE
		);
		if ( playlistPrefs != null ) {
			if ( playlistPrefs.contains( "STATUS" ) ) {
				status = PlaylistStatus.valueOf(
						playlistPrefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()
						)
				);
			} else {
				//There is no status--it's unknown
			}//end if
		}//end if
		return status;
	}//end method


	static boolean isExpanding( ContextWrapper context ){
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}//end method


	static boolean isLoadingOrExpanding( ContextWrapper context ){
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING ) ||
		       ( status == PlaylistStatus.EXPANDING );
	}//end method


	static boolean isSavingOrExpanding( ContextWrapper context ){
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING ) ||
		       ( status == PlaylistStatus.EXPANDING );
	}//end method


	static Intent createLoadIntent(
			final Context context,
			final String fileName
	){
		// This is an explicit intent aimed at this service.
		final Intent intent = new Intent(
				"com.lorvedex.musikdjremix.Audio507736.PlaylistManager.action.LOAD",
				null,
				context,
				Audio507736_PlaylistManager.class
		);
		intent.putExtra( EXTRA_NS + ".extra.FILENAME", fileName );
		// 0: no age limit on the saved file.
		intent.putExtra( EXTRA_NS + ".extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}//end method


	private void broadcastError(
			final String fileName, // Filename
			final String plId     // Playlist ID
	){
		// The status extra is always set; filename and id are added only when non-null.
		final Intent bcast = new Intent();
		bcast.setAction(
				"com.lorvedex.musikdjremix.Audio507736.PlaylistManager.broadcast.ERROR"
		);
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		bcast.putExtra( EXTRA_NS + ".extra.STATUS", status.name() );
		if ( fileName != null ) {
			bcast.putExtra( EXTRA_NS + ".extra.FILENAME", fileName );
		}//end if
		if ( plId != null ) {
			bcast.putExtra( EXTRA_NS + ".extra.PLAYLIST_ID", plId );
		}//end if
		// ----Send----.
		broadcastManager.sendBroadcast( bcast );
	}//end method


	public static String getActionPrefix(){
		// Only the action strings use this prefix; extra keys use EXTRA_NS instead.
		return NS + ".";
	}//end method

}//end class

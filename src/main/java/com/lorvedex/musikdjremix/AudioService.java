/*
 * Plays one playlist at a time. Screens bind for the getters and setters, and send start intents
 * whose actions come from the get...Action methods, which onStartCommand dispatches. playTrack
 * builds a fresh MediaPlayer for each track and prepares it asynchronously; its listener callbacks
 * then lead to completion, retry or error handling. Every state change goes through setState,
 * which copies the state into the playlist, holds or drops the foreground notification and
 * broadcasts it. A play request for a playlist that is not loaded yet waits in the pending fields
 * until a manager hands that playlist over, posted to the main thread.
 */
package com.lorvedex.musikdjremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist it was given with a MediaPlayer and reports its state
 * to the screens through local broadcasts. Screens bind to it for the getters and send it the
 * actions its getters return.
 */
public class AudioService extends Service
{
    /**
     * Screens must build the same action, extra and broadcast strings to reach and hear the
     * service.
     */
    private static final String ACTION_PREFIX = "com.lorvedex.musikdjremix.audio.action.";
    private static final String EXTRA_PREFIX = "com.lorvedex.musikdjremix.extra.";
    private static final String BROADCAST_PREFIX = "com.lorvedex.musikdjremix.broadcast.";
    /**
     * A player error restarts the track until retryCount reaches this; then ERROR is broadcast.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running instance, for the playlist managers' static hand-over calls.
     */
    private static volatile AudioService instance;

    /**
     * Player errors retried on the current track. The screens reset it to 0 whenever they hand
     * over a playlist or act on a track.
     */
    public int retryCount;

    public enum PlaybackState
    {
        Stopped, Playing, Paused, Preparing
    }

    /**
     * Bound to the main looper, so posted work runs on the same thread as the service and
     * MediaPlayer callbacks, one step at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * With autoPlay set, the service starts the pending track on its own as soon as the playlist
     * it waits for arrives.
     */
    private boolean autoPlay;
    /**
     * A non-null pendingPlaylistId marks a wait in progress; pendingTrackIndex and pendingTitle
     * mean something only while it is set.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Registered only during a wait and unregistered by clearPending.
     */
    private BroadcastReceiver managerReceiver;

    public static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    public static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Managers call in on their worker thread, so the playlist is passed on to the main thread.
     */
    private static void handOver(Playlist playlist)
    {
        // The volatile field is read once into a local, so an onDestroy clearing it cannot null it
        // between the check and the call.
        AudioService service = instance;
        if (service != null && playlist != null) {
            service.postArrival(playlist);
        }
    }

    /**
     * Posted, so a screen that hands over a playlist and then turns autoPlay off keeps the pending
     * track from starting.
     */
    private void postArrival(final Playlist newPlaylist)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                playlistArrived(newPlaylist);
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; before it, the builders ignore the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        // The wait is cleared first so its receiver is unregistered, then the player is released
        // and the notification removed.
        clearPending();
        releasePlayer();
        stopForeground(true);
        // The static reference is cleared only if it still points here and no newer instance has
        // replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause acts only on Playing; a preparing or already paused player is left as it is.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            // The playlist moves its own index first, and playTrack plays whatever index it moved
            // to.
            if (playlist != null && playlist.size() > 0) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentTrackIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentTrackIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * A play intent from a finished download names its playlist. If that is not the service's
     * playlist, the intent's load request is sent and the track starts when the manager hands
     * the playlist over.
     */
    private void onPlayIntent(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // Example: while playlist "A" plays, a request naming "B" with a load intent records the
        // index and title and fires the load. The same id, or a missing load intent, falls through
        // to play from the current playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            releasePlayer();
            clearPending();
            // Let go of the old playlist, so the screen that expands the awaited one hands it over.
            playlist = null;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            // Forced on so that playlistArrived starts the track; a screen can cancel the wait
            // with setAutoPlay(false).
            autoPlay = true;
            listenForLoadFailure(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"));
            setNowPlayingText(pendingTitle != null ? pendingTitle : "");
            // Preparing with no player shows the wait as progress; setAutoPlay(false) checks for
            // exactly this combination to fall back to Stopped.
            setState(PlaybackState.Preparing);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent can never deliver the playlist, so the wait ends at once
                // with an error.
                failPending();
            }
            return;
        }
        // Any earlier wait is dropped, because this request plays from the playlist already held.
        clearPending();
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: a missing TRACK_INDEX gives -1, which falls back to the playlist's current
            // track, or to 0 if that is invalid too.
            index = playlist.isValidIndex(playlist.getCurrentTrackIndex()) ? playlist.getCurrentTrackIndex() : 0;
        }
        // The same track resumes when paused and carries on when already started.
        if (player != null && currentItem != null && currentItem.isSameAs(playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            // While Preparing or Playing, a repeated play of the same track returns without
            // restarting the preparation.
            return;
        }
        playTrack(index);
    }

    /**
     * The manager whose load was requested reports a failed load or expansion with this broadcast.
     * PLAYLIST_NOT_LOADED is no failure: the open screen then expands the playlist.
     */
    private void listenForLoadFailure(String managerPrefix)
    {
        if (managerPrefix == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failPending();
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void failPending()
    {
        // Does nothing once the wait has ended, so a cancel or error that comes after the
        // hand-over cannot stop the track.
        if (pendingPlaylistId != null) {
            // Copied because clearPending nulls pendingTitle before the message is built.
            String title = pendingTitle;
            clearPending();
            stopPlayback();
            broadcastError(getString(R.string.audio_error_loading_playlist, title != null ? title : ""));
        }
    }

    private void clearPending()
    {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        // Every path that ends a wait goes through clearPending, so the receiver lives exactly as
        // long as the wait.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Starts the pending track once the awaited playlist has it.
     */
    private void playlistArrived(Playlist newPlaylist)
    {
        // Another playlist, an empty one, or autoPlay being off leaves the wait standing for a
        // later hand-over.
        if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)
                && newPlaylist.size() > 0) {
            int index = pendingTrackIndex;
            clearPending();
            playlist = newPlaylist;
            // Example: a pending index 7 in an arrived 5-track playlist plays track 0 instead.
            playTrack(newPlaylist.isValidIndex(index) ? index : 0);
        }
    }

    private void playTrack(int index)
    {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The url is shown when the title is null or empty.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnSeekCompleteListener(seekListener);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "Rock" with url "a.mp3" opens the asset "Rock/a.mp3"; a null or
                // empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer holds its own reference after setDataSource, so the descriptor can
                // be closed right away.
                afd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // prepareAsync returns at once and preparedListener starts the track when it is ready.
            // Any IOException or RuntimeException during setup takes the same retry path as a
            // player error.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            playerFailed();
        }
    }

    /**
     * Restarts the current track until the retries are used up, then reports the error and
     * stops.
     */
    private void playerFailed()
    {
        releasePlayer();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            // Posted, so the retry runs after the current callback returns. Example: with
            // MAX_RETRIES 3, a track that keeps failing is tried four times in all before ERROR is
            // sent.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The retry is skipped if, by the time it runs, a new player exists, a wait
                    // has begun, playback has stopped or the playlist is gone.
                    if (player == null && pendingPlaylistId == null && state != PlaybackState.Stopped && playlist != null) {
                        playTrack(playlist.getCurrentTrackIndex());
                    }
                }
            });
        } else {
            // Reported after the stop, which the screens answer by blanking their title.
            stopPlayback();
            // nowPlayingText still holds the failed track's title, because stopPlayback does not
            // change it.
            broadcastError(getString(R.string.audio_error_playing, nowPlayingText));
        }
    }

    /**
     * At the end of a track the repeat mode decides: the same track again, the next one, or after
     * the last one a stop (OFF) or the first one (ALL_TRACKS, reshuffled when shuffling).
     */
    private void trackCompleted()
    {
        // -1 covers both a missing playlist and a playlist with no valid current track.
        int index = playlist != null ? playlist.getCurrentTrackIndex() : -1;
        if (index < 0) {
            stopPlayback();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            playTrack(index);
        } else if (index + 1 < playlist.size()) {
            playTrack(index + 1);
        } else if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The playlist is reshuffled before the restart, so track 0 is the first of the
                // new order.
                playlist.shuffle();
            }
            playTrack(0);
        } else {
            stopPlayback();
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Runs for every prepared player, so retries and repeats start on their own.
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            trackCompleted();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playerFailed();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            // Reports the position the seek actually reached, not the one requested.
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
            broadcast(intent);
        }
    };

    private void stopPlayback()
    {
        clearPending();
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends only the started state; a screen that is still bound keeps the service
        // alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The foreground notification is held while preparing or playing, stays without the
     * foreground while paused, and goes on stop.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so anything holding the playlist sees the state without
            // asking the service.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            // startForeground is repeated on each Preparing or Playing change, which also
            // refreshes the notification.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            // Paused keeps the notification but drops foreground status; Stopped removes the
            // notification as well.
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text != null ? text : "";
        // Posts only while active, so a text change after a stop does not bring the notification
        // back.
        if (state != PlaybackState.Stopped) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_player_notification, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    /**
     * A tap opens the screen that owns the playlist.
     */
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null ? (playlist.title != null ? playlist.title : playlist.name) : null)
                .setContentText(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // A playlist id starts with its screen's class name, which is also the playlist folder.
        if (playlist != null && playlist.folder != null) {
            // Example: folder "RockScreen" opens the activity "<package>.RockScreen".
            Intent intent = new Intent();
            intent.setClassName(this, getPackageName() + "." + playlist.folder);
            intent.putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, every rebuilt notification updates one
            // shared PendingIntent instead of creating another.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null && pendingPlaylistId != null) {
            // Setting a playlist during a wait counts as a hand-over, so a screen that already
            // holds the awaited playlist starts the track.
            postArrival(playlist);
        }
    }

    /**
     * Turning it off also drops a track that waits for its playlist.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
        if (!autoPlay && pendingPlaylistId != null) {
            clearPending();
            // Only a parked wait, Preparing with no player yet, is rolled back; a track that is
            // already preparing carries on.
            if (state == PlaybackState.Preparing && player == null) {
                setState(PlaybackState.Stopped);
            }
        }
    }

    /**
     * Returns -1 unless a track is prepared.
     */
    public int getCurrentPosition()
    {
        // Guarded by state, so the player is queried only after onPrepared; while Preparing the
        // player exists but gives no usable position.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the active track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming()
    {
        return isActive() && currentItem != null && !currentItem.isAsset();
    }

    public boolean isActive()
    {
        return state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist, the defaults are OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

}

/*
 * Runs a bound media browser service that plays a radio station's stream through one of two
 * engines, ExoPlayer or MediaPlayer, picked by the playerType string. A client binds through
 * LocalBinder and calls initPlayer first, since most playback methods read playerType. play2 then
 * takes the station at currentIndex from MainActivity.stations and either starts it fresh
 * (playSource, setDataSource, prepare, startPlayback) or resumes it. Engine callbacks, audio focus
 * changes and headset events then move a shared PlayerState string ("idle", "asleep", "preparing",
 * "buffering", "play", "pause", "nofocus") and manage the wake lock and the now-playing tracker.
 * The next play path taken depends on that state.
 */
package ru.garbedor.andrey;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;


import java.io.IOException;
import java.util.List;

/**
 * Service that plays the radio streams with either ExoPlayer or MediaPlayer. It also manages the
 * media session, the playback notification, audio focus and the wake lock.
 */
public class MyPlayer extends MediaBrowserServiceCompat implements
        AudioManager.OnAudioFocusChangeListener {
    // Media session fields
    private MediaSessionCompat mediaSession;
    /**
     * Connects the media session to the ExoPlayer. It gets its player in initPlayers and its error
     * text from the provider set in onCreate.
     */
    private MediaSessionConnector mediaSessionConnector;
    /**
     * Used only in onCreate to create the wake lock.
     */
    private PowerManager powerManager;

    // Exoplayer fields
    private OkHttpDataSourceFactory dataSourceFactory;
    /**
     * Built by setDataSource in ExoPlayer mode and passed to exoPlayer.prepare in prepare(), so
     * setDataSource has to run before prepare.
     */
    private MediaSource mediaSource;
    /**
     * Created, together with dataSourceFactory, in initPlayers. setDataSource builds a new media
     * source only when both are non-null, which means after initPlayers has run in exoplayer mode.
     */
    private DefaultExtractorsFactory extractorsFactory;
    /**
     * Shows the play/pause notification for the ExoPlayer and moves the service into and out of
     * the foreground through its listener.
     */
    private PlayerNotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * Private preferences file read for remember_volume and average_buffer, and written by
     * saveLastStation.
     */
    private SharedPreferences preferences;

    /**
     * Last value passed to setVolume: 1.0 for full volume, 0.2 while ducking. It is stored even
     * when no player exists, so getVolume reports it.
     */
    private float volume = 1.0f;

    // Storage for data source
    private String dataSource;

    // Station choices
    int currentIndex = 0;
    /**
     * Set from MainActivity.stations by play2 and playSource. It stays null until the first play,
     * which is why the notification adapter checks it for null.
     */
    private Station currentStation;
    /**
     * The stream chosen for the current network in play2. Its url feeds setDataSource and is
     * matched against the failing URI in onPlayerError.
     */
    public StreamUrl currentSource;

    // Now playing tracker
    public NowPlayingFetcher nowPlayingTracker;

    /**
     * Holds the current state string that decides which play path runs and whether focus regain
     * resumes playback.
     */
    PlayerState playerState;

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    // Binder that gives local clients access to this service
    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so bound clients call its package-level and public
         * methods directly.
         */
        public MyPlayer getService() {
            // Return this instance of MyPlayer so clients can call public methods
            return MyPlayer.this;
        }
    }

    // Wakelock
    public PowerManager.WakeLock wakeLock;
    /**
     * Any failure is swallowed, including the NullPointerException thrown when the wake lock could
     * not be created in onCreate.
     */
    private void acquireWakeLock() {
        try {
            wakeLock.acquire(); }
        catch (Throwable t) {}
    }
    /**
     * Release may be called when the lock is not held, for example on pause, idle or focus loss.
     * Any failure is swallowed.
     */
    private void releaseWakeLock() {
        if(wakeLock != null)
            try {
                wakeLock.release(); }
            catch (Throwable t) {}
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver becomingNoisyReceiver;
    /*
     * (Non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Opened before anything else in onCreate because the receivers and restoreVolume read it.
        preferences = getSharedPreferences("SettingsActivity", MODE_PRIVATE);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        try {
            // A partial wake lock keeps the CPU running with the screen off. If powerManager is
            // null, the caught exception leaves wakeLock null, and the helpers above cope with
            // that.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garbedor:MyPlayer");
            // Each ready transition acquires and a pause releases once, so the lock is not counted.
            wakeLock.setReferenceCounted(false); }
        catch (NullPointerException e) {
            e.printStackTrace(); }

        // Create a MediaSessionCompat.
        mediaSession = new MediaSessionCompat(this, MyPlayer.class.getSimpleName());

        // Clears the session's media button receiver. Media button intents that still reach
        // onStartCommand are handed to the session there.
        mediaSession.setMediaButtonReceiver(null);

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mediaSession.getSessionToken());

        // The same id names the notification channel. The notification itself uses id 1, passed
        // below.
        final String channelId = "garbedorChannel";
        // Channel name and description both use R.string.channel_name. The adapter supplies the
        // text from currentStation, and the listener ties the service's foreground status to the
        // notification.
        notificationManager = PlayerNotificationManager.createWithNotificationChannel(
                this,
                channelId,
                R.string.channel_name,
                R.string.channel_name,
                1,
                new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public String getCurrentContentText(Player player) {
                        DebugLog.log("getCurrentContentText");
                        // The station's now-playing text. nowPlayingReceiver invalidates the
                        // notification so this is read again when new text arrives.
                        return currentStation!=null ? currentStation.nowPlaying:"";
                    }

                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        // Returns null and never uses the callback, so the notification has no
                        // large icon.
                        return null;
                    }

                    @Override
                    public String getCurrentSubText(Player player) {
                        return PlayerNotificationManager.MediaDescriptionAdapter.super.getCurrentSubText(player);
                    }

                    @Override
                    public String getCurrentContentTitle(Player player) {
                        // Empty before any station has been chosen.
                        return (currentStation !=null ? currentStation.name :"");
                    }

                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        Intent newIntent = new Intent(MyPlayer.this, MainActivity.class);
                        // Tapping the notification opens MainActivity. With request code 0 and
                        // FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent.
                        PendingIntent contentIntent = PendingIntent.getActivity(MyPlayer.this, 0, newIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        return contentIntent;
                    }
                },

                new PlayerNotificationManager.NotificationListener() {

                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        DebugLog.log("onNotificationPosted: " + ongoing);
                        // An ongoing notification (playing) makes the service a foreground
                        // service. A non-ongoing one (paused) leaves the foreground state but
                        // keeps the notification, because false is passed.
                        if (ongoing) {
                            startForeground(notificationId, notification);
                        } else {
                            stopForeground(false);
                        }
                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        DebugLog.log("onNotificationCancelled");
                    }

                    @Override
                    @Deprecated
                    public void onNotificationCancelled(int i) {
                        PlayerNotificationManager.NotificationListener.super.onNotificationCancelled(i);
                    }

                    @Override
                    @Deprecated
                    public void onNotificationStarted(int i, Notification notification) {
                        PlayerNotificationManager.NotificationListener.super.onNotificationStarted(i, notification);
                    }

                }
        );

        // Only play and pause are shown. Navigation, stop, rewind and fast-forward are all off,
        // and increments of 0 hide the seek buttons.
        notificationManager.setUsePlayPauseActions(true);
        notificationManager.setUseNavigationActions(false);
        notificationManager.setUseStopAction(false);
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        notificationManager.setSmallIcon(R.drawable.wb);
        notificationManager.setRewindIncrementMs(0L);
        notificationManager.setFastForwardIncrementMs(0L);
        notificationManager.setPriority(NotificationCompat.PRIORITY_MAX);

        // Maps session commands such as play and pause onto whatever player is set later in
        // initPlayers.
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setErrorMessageProvider(
        new ErrorMessageProvider<ExoPlaybackException>() {

            @Override
            public Pair<Integer, String> getErrorMessage(ExoPlaybackException exception) {
                DebugLog.log("ErrorMessageProvider: " + exception.getMessage());
                // The error code given to the session is the ExoPlaybackException type integer,
                // and the message is the exception's own message.
                return new Pair<Integer, String>(exception.type, exception.getMessage());
            }
        }
    );

        // Configure mediaSession
        final Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        // The session activity targets MainActivity as well, but uses flags 0 instead of
        // FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        mediaSession.setSessionActivity(pi);

        // Get system audio service
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Initialize PlayerState
        playerState = new PlayerState(this);

        /** The Noisy Broadcast Receiver - stops playback when headphones are removed */
        IntentFilter filter = new IntentFilter();
        // ACTION_AUDIO_BECOMING_NOISY fires when output is about to switch to the speaker.
        // ACTION_HEADSET_PLUG, added on Lollipop and later, fires on both plugging and unplugging.
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
        }
        becomingNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("Service state changed");
                String action = intent.getAction();

                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action) || Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    // Only a playing stream is paused. restoreVolume runs in every case, so the
                    // volume saved for the new output (headset or speaker) takes effect after the
                    // switch.
                    if (playerState.getState().equals("play")) {
                        try {
                            pausePlayback();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    restoreVolume();
                }}};

        // Register the receiver
        registerReceiver(becomingNoisyReceiver, filter);
        // playerStateReceiver registers and unregisters nowPlayingReceiver as the state changes.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerStateReceiver, new IntentFilter("ru.radiomall.playerStateChange"));

        // Initialize now playing tracker
        nowPlayingTracker = new NowPlayingFetcher(this);

        DebugLog.log("MyPlayer onCreate");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        DebugLog.log("MyPlayer onDestroy()");
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered.
            unregisterReceiver(becomingNoisyReceiver); } catch (IllegalArgumentException ex) {
            // Receiver is not registered
        }
        // Detaches the notification from the player before the session and players are released.
        notificationManager.setPlayer(null);
        mediaSession.release();
        // The players, the local receivers and the audio focus go with the service.
        releasePlayers(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nowPlayingReceiver);
        audioManager.abandonAudioFocus(this);

        super.onDestroy();
    }

    /**
     * The user has swiped the activity from recents.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log("onStartCommand");
        // Media button intents delivered to the service go to the session, which sends them
        // through the connector to the ExoPlayer.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the LocalBinder, which gives direct access to this instance.
        return binder;
    }

    /**
     * Returns the root of the media browser tree. Every client gets the same root.
     *
     * @param clientPackageName Called by the system
     * @param clientUid         Called by the system
     * @param rootHints         Called by the system
     * @return the root node for the app
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName,
                                                              int clientUid,
                                                              Bundle rootHints) {
        // A fixed root id with no extras. The package name, uid and hints are not checked.
        return new MediaBrowserServiceCompat.BrowserRoot("media_root_id", null);
    }

    /**
     * Called when a media browser wants the children of a node. There are none.
     */
    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends a null result, so browsing yields no items.
        result.sendResult(null);
    }

    String getPlayerState() {
        return playerState.getState();
    }

    ////////////////////////
    ////////////////////////INIT PLAYER///////////////////
    ////////////////////////
    void initPlayer(String newPlayerType) {
        // Stores the engine type before initPlayers, which branches on it. initPlayers releases
        // any old player and so leaves the state "asleep"; granted focus then sets "idle". Either
        // state makes the next play2 go through playSource.
        DebugLog.log("initPlayer");
        playerType = newPlayerType;

        // Init players
        initPlayers();

        // Request audio focus
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Without focus the state stays "asleep" from initPlayers, and only the wake lock is
        // released.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            DebugLog.log("AUDIOFOCUS_REQUEST_GRANTED");
            playerState.setState("idle");
        } else {
            // Failed to gain focus
            releaseWakeLock();}
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Called by Android when another app gains or loses audio focus.
        try {
            // A transient loss pauses playback and then overwrites the "pause" set by
            // pausePlayback with "nofocus", so the later AUDIOFOCUS_GAIN branch resumes playback.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                DebugLog.log("AUDIOFOCUS_LOSS_TRANSIENT");
                // Temporary loss of audio focus - expect to get it again - you can keep your resources
                if (playerState.getState().equals("play")) {
                    try {
                        pausePlayback();
                    } catch (Exception ex) { ex.printStackTrace(); }
                    playerState.setState("nofocus");
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                DebugLog.log("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Lost focus for a short time, but its ok to play quietly
                if (playerState.getState().equals("play")) {
                    try {
                        // Ducking keeps the stream playing at 0.2 volume. The "nofocus_can_duck"
                        // state lets AUDIOFOCUS_GAIN restore volume 1.0 and call startPlayback.
                        setVolume(0.2f);
                    } catch (Exception ex) { ex.printStackTrace(); }
                    playerState.setState("nofocus_can_duck");
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                DebugLog.log("AUDIOFOCUS_LOSS");
                // A permanent loss is handled like a transient one, including "nofocus", so
                // playback also resumes if focus comes back.
                if (playerState.getState().equals("play")) {
                    try {
                        pausePlayback();
                    } catch (Exception ex) { ex.printStackTrace(); }
                    playerState.setState("nofocus");
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                DebugLog.log("AUDIOFOCUS_GAIN");
                // Gained focus again -> go on playing
                setVolume(1.0f);
                if (playerState.getState().equals("nofocus")
                        || playerState.getState().equals("nofocus_can_duck")) {
                    try {
                        startPlayback();
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        } catch (IllegalStateException e) { e.printStackTrace();}
    }

    /**
     * Only does anything if the user has full access and the remember_volume preference is on.
     * Then, if there is a current station, sets the stream volume saved for it, depending on
     * whether a wired headset is on or not, and broadcasts the volume change.
     */
    void restoreVolume() {
        // Restore volume
        if (MainActivity.hasFullAccess()
                && preferences.getBoolean("remember_volume", SettingsActivity.defaultRememberVolume)) {
            // -1 means there is nothing to set. A saved value of 0 also becomes -1, so for example
            // rank 0 leaves the volume alone while rank 7 sets stream volume 7.
            Integer newVolume = -1;

            // play2 clamps a negative index to 0, but this check also covers calls made before any
            // play.
            if (currentIndex >= 0) {
                // This local variable shadows the field and is read again from the list by index.
                Station currentStation = MainActivity.stations.get(currentIndex);
                // The value saved for a wired headset is kept in position, the value for the
                // speaker in rank.
                if (audioManager.isWiredHeadsetOn()) {
                    newVolume = currentStation.position;
                    if (newVolume == 0) newVolume = -1;
                } else {
                    newVolume = currentStation.rank;
                    if (newVolume == 0) newVolume = -1;
                }
            }

            if (newVolume >= 0) {
                // Flags 0 change the volume without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                // Lets other components show the new volume.
                PlayerBroadcaster.sendVolumeChanged(this);
            }
        }
    }

    public String getNetworkType() {
        // The checks run in order, so wifi wins over mobile. "unknown" means connected by some
        // other route and "none" means no connection. play2 passes the result to selectStream.
        String returned = "none";
        if(NetworkUtils.isWifiConnected(this))
            returned = "wifi";
        else if(NetworkUtils.isMobileConnected(this))
            returned = "mobile";
        else if (NetworkUtils.isConnected(this))
            returned  = "unknown";
        return returned;
    }
    ///////////////////////////////////////////////////
    /////////////////  MY PLAYER /////////////////////
    ///////////////////////////////////////////////////

    String playerType;
    /**
     * Only the engine named by playerType is built. The other stays null, which the null checks in
     * setVolume and isPlaying rely on.
     */
    private MediaPlayer mediaPlayer;
    private SimpleExoPlayer exoPlayer;
    /////////////////////////
    /////////RELEASE PLAYERS///////
    /////////////////////////
    void releasePlayers(String reason) {
        // A non-null reason sets "asleep" whatever its text. initPlayers passes "idle", so every
        // reinit leaves the state "asleep", which play2 and playSource treat as needing a fresh
        // source.
        DebugLog.log("MyPlayer release");

        if(exoPlayer != null) {
            DebugLog.log("exoPlayer release");

            // The ExoPlayer is stopped before release, and both fields are set to null so later
            // null checks skip the released players.
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null; }
        if(mediaPlayer != null)
            try {
                mediaPlayer.release();
                // If release throws, the field keeps the released MediaPlayer.
                mediaPlayer = null;
            }catch (Exception e){ e.printStackTrace(); }
        if(reason != null)
            playerState.setState("asleep");
    }

    //////Data source
    void setDataSource(String url) {
        DebugLog.log("MyPLayer setDataSource: " + url);
        // Kept for the single ';' retry in onPlayerError.
        dataSource = url;

        // Mediaplayer or Exoplayer
        if (playerType.equals("exoplayer")) {
            if(extractorsFactory == null) DebugLog.log("extractorsFactory is null somehow in setDataSource");
            // If either factory is missing, mediaSource keeps its previous value, and prepare()
            // uses that.
            if (dataSourceFactory != null && extractorsFactory!=null) {
                DebugLog.log("MyPlayer setDataSource exoplayer creating mediaSource in");
                if(exoPlayer == null) DebugLog.log("exoPlayer is null somehow in setDataSource #1");
                // Builds a progressive source through a DefaultDataSourceFactory with the user
                // agent "Mozilla/5.0". The OkHttp dataSourceFactory is only tested for null here.
                mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(
                        getApplicationContext(),
                        "Mozilla/5.0"))
                        .createMediaSource(Uri.parse(url));
                if (exoPlayer == null) DebugLog.log("exoPlayer is null somehow in setDataSource #2");
            }
        } else if (playerType.equals("mediaplayer")) {
            try {
                // MediaPlayer accepts a data source only in its idle state, so playSource calls
                // resetPlayer before this.
                mediaPlayer.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    boolean isPlaying() {
        // A buffering ExoPlayer counts as not playing. For example, STATE_BUFFERING with
        // playWhenReady true returns false.
        if(playerType!=null && playerType.equals("exoplayer") && exoPlayer != null) {
            DebugLog.log("isPLaying: " + exoPlayer.getPlaybackState() + " " + exoPlayer.getPlayWhenReady());

            DebugLog.log((exoPlayer.getPlaybackState()==Player.STATE_READY && exoPlayer.getPlayWhenReady())+"");


            return exoPlayer.getPlaybackState()==Player.STATE_READY && exoPlayer.getPlayWhenReady();
        }
        else if(playerType!=null && playerType.equals("mediaplayer") && mediaPlayer!=null) {
            try {
                // MediaPlayer.isPlaying throws IllegalStateException in some states, and that is
                // reported as not playing.
                return mediaPlayer.isPlaying();
            }catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }
        else
            return false;
     }
    /**
     * Called by the user, by focus loss, by headset events and by the ExoPlayer listener. That
     * listener's ready-but-not-playing branch calls this again after the flag clears, which sets
     * the same flag and state a second time.
     */
    void pausePlayback() {

        // Pause depends if it's the MediaPlayer or the ExoPlayer
        if (playerType.equals("exoplayer")) {
            exoPlayer.setPlayWhenReady(false);
            DebugLog.log("Pausing?");
        }
        else if (playerType.equals("mediaplayer")) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Stop now playing updates unless on wifi
        if (!MainActivity.connectionType.equals("wifi")) nowPlayingTracker.stop();

        // Callers such as onAudioFocusChange may overwrite this state right afterwards.
        playerState.setState("pause");
        releaseWakeLock();
    }
    /**
     * The entry point for play. From "idle" or "asleep" it loads a fresh source; from any other
     * state, for example "pause", it resumes the prepared player. An IllegalStateException during
     * resume falls back to loading a fresh source.
     */
    void play2(){
        if(currentIndex < 0) currentIndex = 0;
        currentStation = MainActivity.stations.get(currentIndex);

        DebugLog.log("MyPlayer play(): " + currentIndex + " " + currentStation.name);
        // The stream is chosen again on every call, so a change of network can pick a different
        // URL for the same station.
        currentSource = MainActivity.stations.get(currentIndex).selectStream(getNetworkType());

        try {
            if (playerState.getState().equals("idle") || playerState.getState().equals("asleep"))
                playSource();

            else {
                startPlayback();
            }
        } catch (IllegalStateException e) {
            playSource();
            e.printStackTrace();
        }
    }
    /**
     * For ExoPlayer this only sets playWhenReady; the "play" state, wake lock and tracker follow
     * in the listener once the player is READY. For MediaPlayer the state and tracker are set here
     * right after start.
     */
    void startPlayback() {
        DebugLog.log("MyPlayer start");
        if (playerType.equals("exoplayer")) {
            exoPlayer.setPlayWhenReady(true);
        } else if (playerType.equals("mediaplayer")) {
            try {
                mediaPlayer.start();

                // Change state accordingly
                playerState.setState("play");

                nowPlayingTracker.start(currentStation); }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ExoPlayer is prepared with mediaSource and started at once, so sound begins when it reaches
     * READY. MediaPlayer prepares asynchronously and starts later in onMediaPrepared.
     */
    void prepare() {
        DebugLog.log("My Player prepare: " + playerType);

        if (playerType.equals("exoplayer")) {
            DebugLog.log("My Player prepare #1");
            if(exoPlayer == null) DebugLog.log("exoPlayer is null somehow in prepare");
            exoPlayer.prepare(mediaSource);
            startPlayback();

        }
        else if (playerType.equals("mediaplayer")) {
            try {
                mediaPlayer.prepareAsync(); }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the MediaPlayer to its idle state so setDataSource can be called. ExoPlayer instead
     * gets its new source through prepare.
     */
    void resetPlayer() {
        if (playerType.equals("mediaplayer")) {
            mediaPlayer.reset();
       }
    }
    ///////////////////////////
    /////////SET VOLUME
    ///////////////////////////
    void setVolume(float volume) {
        DebugLog.log("Setting volume to " + volume);
        // Stored before the player checks, so the value survives until the next player is built.
        this.volume = volume;

        // Set according to player type
        if (playerType.equals("exoplayer") && exoPlayer != null)
            exoPlayer.setVolume(volume);

        else if (playerType.equals("mediaplayer")) {
            if(mediaPlayer!=null)
                mediaPlayer.setVolume(volume, volume);
        }
    }
    float getVolume() {
        return volume;
    }
    /**
     * Always tears the players down first, then builds the engine named by playerType, with its
     * listeners, notification and session wiring. Leaves the state "asleep" through
     * releasePlayers.
     */
    void initPlayers() {
        DebugLog.log("MyPlayer init: " + playerType);

        // Release eventually started players
        releasePlayers("idle");

        // Start players as set in options
        if (playerType.equals("exoplayer")) {
            // HTTP data source factory
            dataSourceFactory = new OkHttpDataSourceFactory(
                    new okhttp3.OkHttpClient(),"Mozilla/5.0",null);
            // Start extractorsfactory
            extractorsFactory = new DefaultExtractorsFactory();

            // Set load control
            DefaultAllocator allocator = new DefaultAllocator(true, 64 * 1024);
            // average_buffer is in seconds. For example, 10 gives 10000 ms, so the minimum is
            // (int) 6666.67 = 6666 ms and the maximum is 15000 ms; 2500 ms is needed to start and
            // 5000 ms after a rebuffer.
            int bufferSizeMS = preferences.getInt("average_buffer", BufferBar.defaultValue) * 1000;
            // Min buffer is bufferSize / 1.5 and max buffer is bufferSize * 1.5
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            loadControlBuilder.setAllocator(allocator);
            loadControlBuilder.setBufferDurationsMs((int) (bufferSizeMS / 1.5), (int) (bufferSizeMS * 1.5),
                            2500, 5000);
            // Loading continues until the time targets are met, even if the size threshold is
            // already reached.
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            DefaultLoadControl loadControl = loadControlBuilder.createDefaultLoadControl();

            // Build the player

            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
            SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(this);
            playerBuilder.setTrackSelector(trackSelector);
            playerBuilder.setLoadControl(loadControl);
            exoPlayer = playerBuilder.build();
            // The connector, the notification and the active session all follow the new player.
            // Each reinit replaces the previous one.
            mediaSessionConnector.setPlayer(exoPlayer);

            // Display notification with play and pause
            notificationManager.setPlayer(exoPlayer);
            mediaSession.setActive(true);

            exoPlayer.addListener(new Player.EventListener() {


                @Override
                public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
                    DebugLog.log("onPlayerStateChanged: " + playbackState + " - " + playWhenReady);

                    // Player went idle
                    if (playbackState == Player.STATE_IDLE) {
                        releaseWakeLock();
                    }
                    // Ready but not set to play
                    if (playbackState == Player.STATE_READY && !playWhenReady) {
                        pausePlayback();
                    }

                    // Ready and playing
                    if (playbackState == Player.STATE_READY && playWhenReady) {
                        // Ready with playWhenReady is the only point where an ExoPlayer stream is
                        // marked "play" and takes the wake lock.
                        restoreVolume();
                        playerState.setState("play");
                        acquireWakeLock();
                        nowPlayingTracker.start(currentStation);
                    }
                    // Buffering
                    if (playbackState == Player.STATE_BUFFERING) {
                    playerState.setState("buffering");
                    }
                }

                @Override
                @Deprecated
                public void onTimelineChanged(final Timeline timeline, final Object manifest,
                              final int reason) {
                    Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
                }

                @Override
                public void onTimelineChanged(final Timeline timeline, final int reason) {
                    Player.EventListener.super.onTimelineChanged(timeline, reason);
                }

                @Override
                public void onSeekProcessed() {
                }

                @Override
                public void onRepeatModeChanged(final int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(final boolean shuffleModeEnabled) {
                }

                @Override
                public void onIsPlayingChanged(final boolean isPlaying) {
                    Player.EventListener.super.onIsPlayingChanged(isPlaying);
                }

                @Override
                public void onPlaybackSuppressionReasonChanged(int reason) {
                    Player.EventListener.super.onPlaybackSuppressionReasonChanged(reason);
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    DebugLog.log("ExoPlayer error: " + error.type + " " + error.getCause().getMessage());
                    // On a source error retry once with ";" appended to the URL, and go no further
                    if (error.type == ExoPlaybackException.TYPE_SOURCE && !dataSource.substring(dataSource.length()-1).equals(";")) {
                        setDataSource(dataSource + ";");
                        prepare();
                        return;
                    }

                    try {
                        // getSourceException throws for non-source errors, and the cast fails for
                        // non-HTTP source errors; the catch below swallows both. Only an error
                        // whose URI equals the current stream URL restarts play through "idle" and
                        // play2. A mismatch is only logged.
                        if(((HttpDataSource.HttpDataSourceException)error.getSourceException()).dataSpec.uri.toString().equals(currentSource.url)) {
                            playerState.setState("idle");
                            play2();
                        }
                        else DebugLog.log("Ошибка касается ранее выбранной станции, игнорируем");
                    }
                    catch (Exception e) {
                        e.printStackTrace();}
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }


            });
        } else if (playerType.equals("mediaplayer")) {

            // Get Mediaplayer
            mediaPlayer = new MediaPlayer();

            // Add listeners
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    DebugLog.log("MediaPlayer error: " + what + ", extra: " + extra);
                    // When the media server dies, the whole MediaPlayer is rebuilt, leaving the
                    // state "asleep". Other errors reset it and set "idle". Both make the next
                    // play2 load a fresh source.
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                        initPlayers();
                    else {
                        try {
                        resetPlayer();}catch (Exception e) {e.printStackTrace();}
                        playerState.setState("idle");
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call an OnCompletionListener.
                    return true;
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    DebugLog.log("MediaPlayer info: " + what + ", extra: " + extra);
                    // Info events are only logged.
                    return true;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The prepared callback of prepareAsync. This is where MediaPlayer playback
                    // actually starts.
                    onMediaPrepared();
                }
            });
        }
    }
    /**
     * Saves the index and the station name. apply() writes asynchronously and commit()
     * synchronously.
     */
    private void saveLastStation() {
        SharedPreferences.Editor editor = preferences.edit();

        // Store last station name and index
        editor.putInt("last_station_index", currentIndex);
        editor.putString("last_station_title", MainActivity.stations.get(currentIndex).name);

        // apply() is available from Gingerbread on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
    /**
     * startPlayback has already set "play". The tagged state set afterwards adds the station name,
     * and it is set even if starting failed.
     */
    private void onMediaPrepared() {
        DebugLog.log("mediaplayer_on_prepared");

        // Restore volume
        restoreVolume();

        // Start playback
        try {
        startPlayback(); }catch (Exception ex) {ex.printStackTrace();}

        playerState.setStateWithTag("play", MainActivity.stations.get(currentIndex).name);

    }
    /**
     * Loads the current station from scratch. It reads currentSource, so play2 or another caller
     * must have set it first.
     */
    void playSource() {
        if(currentIndex<0) return;
        // Set currentStation by currentIndex
        currentStation = MainActivity.stations.get(currentIndex);
        // Broadcast the source change
        PlayerBroadcaster.sendSourceChange(this, currentStation.name);

        // Stops now-playing updates for the old station. The tracker starts again once the new
        // stream plays.
        nowPlayingTracker.stop();

        DebugLog.log("playSource: " + currentStation.name);

        // Reinit players so that new buffer settings take effect
        if (playerState.getState().equals("asleep") || playerState.getState().equals("preparing")
                || BufferBar.enabled) {
            // Players are rebuilt when they were released ("asleep"), when a previous prepare
            // never finished ("preparing"), or when the BufferBar.enabled flag is set. The flag is
            // then cleared so the next play does not rebuild again.
            initPlayers();
            if (BufferBar.enabled) BufferBar.enabled = false;
        }

        try {

            resetPlayer();
            // initPlayers leaves "asleep", so the state is set to "idle" here before "preparing".
            playerState.setState("idle");
        try {
            if(currentStation == null) {
                DebugLog.log("ОШИБКА: пустой currentStation в playSource");

                return;
            }
            // setDataSource's IllegalArgumentException is caught here. Preparation still runs with
            // whatever source is already set.
            setDataSource(currentSource.url); }
        catch (IllegalArgumentException e) {e.printStackTrace(); }

        playerState.setState("preparing");

        prepare();

        // Saved only after prepare has returned without throwing.
        saveLastStation();
        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Pauses, drops the local receivers, deactivates and releases the session, stops the tracker
     * and then stops the service. onDestroy releases the players and audio focus afterwards.
     */
    public void shutdown() {
        // Change state accordingly
        if (isPlaying()) pausePlayback();

        // Stop
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nowPlayingReceiver);
        mediaSession.setActive(false);
        mediaSession.release();
        if (nowPlayingTracker != null) nowPlayingTracker.stop();
        stopSelf();
    }

    /**
     * Any text other than "#HIDE" (case ignored) makes the notification re-read
     * currentStation.nowPlaying.
     */
    private BroadcastReceiver nowPlayingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String nowPlaying = intent.getStringExtra("playerNowPlaying");
            if (!nowPlaying.equalsIgnoreCase("#HIDE")) {
                notificationManager.invalidate();}}};

    /**
     * Registers nowPlayingReceiver for now-playing broadcasts in the "play" branch and unregisters
     * it in the other branch.
     */
    private BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("playerStateId") == "play") {
                LocalBroadcastManager.getInstance(MyPlayer.this).registerReceiver(nowPlayingReceiver,
                        new IntentFilter("ru.radiomall.NowPlayingLoaded"));}
            else {
                LocalBroadcastManager.getInstance(MyPlayer.this).unregisterReceiver(nowPlayingReceiver);}}};
}

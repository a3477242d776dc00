/*
 * Exercises MyPlayer, the playback service behind MainActivity, under both the mediaplayer and
 * exoplayer back ends chosen by the player preference. start() saves that preference, builds the
 * activity through Host.start(), and records every playerStateId from local
 * ru.radiomall.playerStateChange broadcasts. Tests drive the player by calling play2,
 * pausePlayback and the audio focus callback directly. They read private fields by reflection
 * through SettingsActivityTest.field. Robolectric shadows supply the network type, wake locks,
 * notifications and the media player's behaviour.
 */
package ru.garbedor.andrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.DefaultLoadControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * States in broadcast order. JUnit makes a new instance per test, so the list never carries
     * over.
     */
    private final List<String> states = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * Kept so tests can read views on the main screen.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        MainActivity.fullAccess = false;
        Station.fallbackEnabled = true;
    }

    private MyPlayer start(String playerType) {
        prefs.edit().putString("player", playerType).commit();
        main = Host.start().get();
        // Registered only after the activity starts. Tests clear the list before acting, so it
        // holds just the states their own calls cause.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("playerStateId"));
            }
        }, new IntentFilter("ru.radiomall.playerStateChange"));
        return main.player;
    }

    /**
     * Makes a connected network of the given ConnectivityManager type the active one, which
     * decides the stream bitrate.
     */
    private static void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static MediaPlayer mediaPlayer(MyPlayer player) {
        // Reads the private mediaPlayer field by reflection.
        return (MediaPlayer) SettingsActivityTest.field(player, "mediaPlayer");
    }

    @Test
    public void mediaPlayerPlaysPausesAndResumes() {
        MyPlayer player = start("mediaplayer");
        states.clear();
        player.currentIndex = 1;
        // play2 starts the station at currentIndex and saves it as the last station, by index and
        // by name.
        player.play2();
        Host.idle();
        assertEquals(List.of("idle", "preparing", "play", "play"), states);
        assertTrue(mediaPlayer(player).isPlaying());
        assertEquals(1, prefs.getInt("last_station_index", -1));
        assertEquals(MainActivity.stations.get(1).name, prefs.getString("last_station_title", null));
        // A live thread field shows the now-playing tracker starts together with playback.
        assertTrue(SettingsActivityTest.field(player.nowPlayingTracker, "thread") != null);

        player.pausePlayback();
        Host.idle();
        assertEquals("pause", player.getPlayerState());
        assertFalse(mediaPlayer(player).isPlaying());
        // Pausing releases the wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Resuming from pause keeps the same MediaPlayer object rather than building a new one.
        MediaPlayer same = mediaPlayer(player);
        player.play2();
        assertEquals("play", player.getPlayerState());
        assertTrue(same == mediaPlayer(player) && same.isPlaying());

        // The system destroys the service once it is shut down and unbound.
        player.shutdown();
        player.onDestroy();
        // onDestroy releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(same).getState());
    }

    @Test
    public void streamFollowsTheNetworkAndTheLowBitrateOption() {
        MyPlayer player = start("mediaplayer");
        // Вера has 64 and 128 bitrate streams, and a mobile network picks the lower one.
        int vera = MainActivity.indexOfStation(new Station("ru", "Вера", null));
        player.currentIndex = vera;
        network(ConnectivityManager.TYPE_MOBILE);
        player.play2();
        assertEquals(64, (int) player.currentSource.bitrate);
        assertEquals("mobile", player.getNetworkType());

        network(ConnectivityManager.TYPE_WIFI);
        // Forced back to idle so play2 picks a source again.
        player.playerState.setState("idle");
        player.play2();
        assertEquals(128, (int) player.currentSource.bitrate);

        network(ConnectivityManager.TYPE_MOBILE);
        // With fallback off, the mobile network keeps the 128 stream.
        Station.fallbackEnabled = false;
        player.playerState.setState("idle");
        player.play2();
        assertEquals(128, (int) player.currentSource.bitrate);
    }

    @Test
    public void exoPlayerPlaysWithTheBufferSettingAndHoldsTheWakeLock() throws Exception {
        // An average_buffer of 30 is expected to yield the load control bounds asserted below.
        prefs.edit().putInt("average_buffer", 30).commit();
        MyPlayer player = start("exoplayer");
        states.clear();
        player.play2();
        Host.idle();
        assertEquals("play", player.getPlayerState());
        assertTrue(states.contains("buffering"));
        assertTrue(player.isPlaying());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Object exoPlayer = SettingsActivityTest.field(player, "exoPlayer");
        // Each rebuffer makes the player ready again, and one pause still lets the wake lock go.
        ShadowMediaPlayer stream = shadowOf((MediaPlayer) SettingsActivityTest.field(exoPlayer, "mediaPlayer"));
        for (int rebuffer = 0; rebuffer < 2; rebuffer++) {
            stream.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            stream.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        }
        assertEquals("play", player.getPlayerState());
        DefaultLoadControl loadControl = ((com.google.android.exoplayer2.SimpleExoPlayer) exoPlayer).loadControl;
        assertEquals(20000, loadControl.minBufferMs);
        assertEquals(45000, loadControl.maxBufferMs);

        // A controller on the player's media session checks that its playback state follows play
        // and pause.
        MediaControllerCompat session = new MediaControllerCompat(RuntimeEnvironment.getApplication(), player.getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        player.pausePlayback();
        Host.idle();
        assertEquals("pause", player.getPlayerState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
    }

    @Test
    public void exoPlayerSourceErrorRetriesOnceWithASemicolon() {
        MyPlayer player = start("exoplayer");
        List<DataSource> asked = new ArrayList<>();
        // The first source asked for gets no media info and fails. Every later one is playable.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            asked.add(dataSource);
            return asked.size() == 1 ? null : new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
        });
        player.play2();
        Host.idle();
        String url = player.currentSource.url;
        // The retry asks once more, for the same url with a semicolon added.
        assertEquals(List.of(DataSource.toDataSource(url), DataSource.toDataSource(url + ";")), asked);
        assertEquals("play", player.getPlayerState());
    }

    @Test
    public void audioFocusAndUnpluggedHeadphones() {
        MyPlayer player = start("mediaplayer");
        player.play2();
        Host.idle();
        // Transient loss pauses into nofocus, and regaining focus resumes.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("nofocus", player.getPlayerState());
        assertFalse(mediaPlayer(player).isPlaying());
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("play", player.getPlayerState());
        assertTrue(mediaPlayer(player).isPlaying());

        // Ducking lowers the volume to 0.2, and gaining focus restores 1.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals("nofocus_can_duck", player.getPlayerState());
        assertEquals(0.2f, shadowOf(mediaPlayer(player)).getLeftVolume(), 0.001f);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(mediaPlayer(player)).getLeftVolume(), 0.001f);
        assertEquals("play", player.getPlayerState());

        // Permanent loss also gives nofocus. Focus is regained before the headphone check.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("nofocus", player.getPlayerState());
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        // The becoming-noisy broadcast, sent when headphones are unplugged, pauses playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals("pause", player.getPlayerState());
        assertFalse(mediaPlayer(player).isPlaying());
    }

    @Test
    public void nowPlayingReachesTheMainScreenAndTheNotification() throws Exception {
        try (MockWebServer site = new MockWebServer(); MockWebServer emptyItem = new MockWebServer()) {
            // Two replies are queued, allowing the page to be fetched more than once.
            site.enqueue(new MockResponse().setBody("{\"author\": \"Bach\", \"title\": \"Fugue\"}"));
            site.enqueue(new MockResponse().setBody("{\"author\": \"Bach\", \"title\": \"Fugue\"}"));
            site.start();
            MyPlayer player = start("exoplayer");
            int orfej = MainActivity.indexOfStation(new Station("ru", "Орфей", null));
            MainActivity.stations.get(orfej).website = site.url("/now").toString();
            player.currentIndex = orfej;
            player.play2();
            Host.idle();
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification posted = shadowOf(notifications).getAllNotifications().get(0);
            // The notification takes the station name as its title.
            assertEquals("Орфей", shadowOf(posted).getContentTitle().toString());

            TextView line = main.findViewById(R.id.nowPlaying);
            // The same author - title text must reach both the main screen line and the
            // notification.
            assertTrue(Host.await(() -> line.getText().toString().equals("Bach - Fugue")));
            assertTrue(Host.await(() -> "Bach - Fugue".equals(String.valueOf(
                    shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()))));

            // A new station starts with no text: its page's empty item does not bring back Орфей's.
            emptyItem.enqueue(new MockResponse().setBody("<div class=\"translation-info left-col\"><strong></strong></div>"
                    + "<div class=\"translation-info right-col\">Next</div>"));
            Station narodnoe = MainActivity.stations.get(MainActivity.indexOfStation(new Station("ru", "Народное", null)));
            narodnoe.website = emptyItem.url("/").toString();
            // Choosing through a list result switches stations. Once the new page has been
            // requested, the tracker text must be empty rather than Орфей's.
            MainActivityTest.listResult(main, new Intent().putExtra("selected_index", MainActivity.indexOfStation(narodnoe)));
            assertTrue(Host.await(() -> emptyItem.getRequestCount() > 0));
            assertEquals("", player.nowPlayingTracker.nowPlaying);

            // Stopping the tracker hides the main screen line, and fetch(true) afterwards returns
            // empty text.
            player.nowPlayingTracker.stop();
            Host.idle();
            assertEquals(android.view.View.GONE, line.getVisibility());
            assertEquals("", player.nowPlayingTracker.fetch(true));
        }
    }
}

/*
 * Checks what MainActivity loads and applies at start: the bundled catalogue, a newer one fetched
 * over HTTPS, user-added radios, favourites, notes and blog entries. It also covers settings such
 * as low bitrate, last station, autoplay, volume bar, usage reordering and the sleep timer. Each
 * test writes the SettingsActivity preferences first, then calls Host.start() to build a
 * MainActivity whose startup reads them. Several tests call it again to see a changed setting take
 * effect. Paid features are checked first with fullAccess false and then true. Because
 * MainActivity and Station keep static state, tearDown puts fullAccess and Station.fallbackEnabled
 * back.
 */
package ru.garbedor.andrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDataTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        MainActivity.fullAccess = false;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        MainActivity.fullAccess = false;
        // The low-bitrate option changes this static flag at start, so it is restored for later
        // tests.
        Station.fallbackEnabled = true;
    }

    /**
     * Linear search by exact name over the live catalogue. It returns null when no station has
     * that name, which tests use to prove a station is gone.
     */
    private static Station named(String name) {
        for (Station station : MainActivity.stations) if (station.name.equals(name)) return station;
        return null;
    }

    @Test
    public void catalogueLoadsFromTheDataFileInNameOrder() {
        Host.start();
        List<Station> catalogue = new ArrayList<>();
        // myradio entries come from user settings rather than the data file, so they are left out
        // of the count of 11.
        for (Station station : MainActivity.stations) if (!station.language.equals("myradio")) catalogue.add(station);
        assertEquals(11, catalogue.size());
        List<Station> sorted = new ArrayList<>(catalogue);
        // Sorting a copy with NameComparator and comparing the lists proves the loaded order
        // already equals name order.
        sorted.sort(new StationManager.NameComparator());
        assertEquals(sorted, catalogue);
        Station vera = named("Вера");
        assertEquals("ru", vera.language);
        assertEquals("http://vera.example/nowplaying", vera.website);
        assertEquals(128, (int) vera.streams[1].bitrate);
        // The station also answers to this longer title through matchesName.
        assertTrue(vera.matchesName("Радио Вера"));
    }

    @Test
    public void newerCatalogueOnTheServerReplacesTheBundledOne() throws Exception {
        // The local server presents a certificate for updates.example, and the default
        // HttpsURLConnection socket factory trusts it, so HTTPS requests accept the server.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        try (MockWebServer updates = new MockWebServer()) {
            updates.useHttps(server.sslSocketFactory(), false);
            // Replies are served in order: the first is the server's timestamp and the second the
            // catalogue body. Here the body is HTML, so it cannot be read as a station list.
            updates.enqueue(new MockResponse().setBody("1700000000\n"));
            updates.enqueue(new MockResponse().setBody("<html>Server error</html>"));
            // Port 443 is the default HTTPS port, so https requests without an explicit port reach
            // this server.
            updates.start(InetAddress.getByName("127.0.0.1"), 443);
            Host.start();
            // The timestamp check always comes before the catalogue download.
            assertEquals("/streams_update.php", updates.takeRequest().getPath());
            assertEquals("/streams.json", updates.takeRequest().getPath());

            // The broken catalogue was not kept, so its timestamp was not either: the next start asks again.
            updates.enqueue(new MockResponse().setBody("1700000000\n"));
            updates.enqueue(new MockResponse().setBody("[{\"language\": \"en\", \"name\": \"The Anchor\", \"streams\": [{\"url\": \"http://anchor.example/live\", \"bitrate\": 64}]}]"));
            Host.start();
            // The new catalogue appears only after Host.start() returns, so its arrival is
            // awaited.
            assertTrue(Host.await(() -> named("The Anchor") != null));
            assertEquals("/streams_update.php", updates.takeRequest().getPath());
            assertEquals("/streams.json", updates.takeRequest().getPath());
        }
        // Only the timestamp from the round whose catalogue parsed is kept.
        assertEquals(1700000000L, prefs.getLong("lastStreamsUpdateTimestamp", 0));
        // Clearing the static list and starting with no server shows the downloaded catalogue was
        // stored. It now replaces the bundled one, since Вера is gone.
        MainActivity.stations = new ArrayList<>();
        Host.start();
        assertNotNull(named("The Anchor"));
        assertEquals(null, named("Вера"));
    }

    @Test
    public void myRadioRowsWithAnAddressBecomeStationsAndReloadWhenMyRadioCloses() {
        // Two user rows: one with an address and one with an empty url. Only the first should
        // become a myradio station.
        prefs.edit().putString("myRadios", "[{\"title\": \"Mine\", \"url\": \"http://mine.example/live\"}, {\"title\": \"Empty\", \"url\": \"\"}]").commit();
        MainActivity activity = Host.start().get();
        Station mine = named("Mine");
        assertEquals("myradio", mine.language);
        assertEquals("http://mine.example/live", mine.streams[0].url);
        assertEquals(null, named("Empty"));

        activity.findViewById(R.id.myRadioButton).performClick();
        // The MyRadio screen was started for a result. Its saved rows are changed, then
        // RESULT_CANCELED is delivered, showing that any return reloads them, even a cancel.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        prefs.edit().putString("myRadios", "[{\"title\": \"Other\", \"url\": \"http://other.example/\"}]").commit();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertNotNull(named("Other"));
        assertEquals(null, named("Mine"));
    }

    @Test
    public void savedFavouritesAreMarked() {
        // Favourites are matched to stations by title from the saved JSON.
        prefs.edit().putString("favorite_stations", "[{\"title\": \"Орфей\"}]").commit();
        Host.start();
        assertTrue(named("Орфей").favorite);
        assertFalse(named("Вера").favorite);
    }

    @Test
    public void noteButtonKeepsWhatPlaysNow() throws Exception {
        // The saved note is loaded into the static notes list at start.
        prefs.edit().putString("notes", "[{\"note\": \"old\"}]").commit();
        MainActivity activity = Host.start().get();
        assertEquals(List.of("old"), MainActivity.notes);

        // With nothing playing yet, the button only shows a toast and adds no note.
        activity.findViewById(R.id.noteButton).performClick();
        assertEquals(activity.getString(R.string.no_now_playing), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.notes.size());

        // Now-playing text arrives as a broadcast, and Host.idle() delivers it before the click.
        PlayerBroadcaster.sendNowPlaying(activity, "Song");
        Host.idle();
        activity.findViewById(R.id.noteButton).performClick();
        // A note is the current station's name, a colon and the song. stations.get(0) is used
        // because the player starts on index 0.
        String note = MainActivity.stations.get(0).name + ": Song";
        assertEquals(List.of("old", note), MainActivity.notes);
        assertEquals("[{\"note\":\"old\"},{\"note\":\"" + note + "\"}]", prefs.getString("notes", null));

        // #HIDE text is not taken as something to note, so the count stays at 2.
        PlayerBroadcaster.sendNowPlaying(activity, "#HIDE");
        Host.idle();
        activity.findViewById(R.id.noteButton).performClick();
        assertEquals(2, MainActivity.notes.size());
    }

    @Test
    public void blogEntriesNewestFirstAndTheButtonMarkedUntilViewed() {
        MainActivity activity = Host.start().get();
        // Entries are ordered newest first, so index 0 holds the largest date.
        assertEquals(2, MainActivity.blogEntries.length);
        assertEquals("New stations", MainActivity.blogEntries[0].title);
        assertEquals(1765000000000L, MainActivity.blogEntries[0].date);
        Button blog = activity.findViewById(R.id.blogButton);
        // The button shows the blog_new label while the newest date is later than
        // last_blog_entry_date_viewed.
        assertEquals(activity.getString(R.string.blog_new), blog.getText().toString());

        // Once the newest date is stored as viewed, the next start shows the plain blog label.
        prefs.edit().putLong("last_blog_entry_date_viewed", 1765000000000L).commit();
        blog = Host.start().get().findViewById(R.id.blogButton);
        assertEquals(activity.getString(R.string.blog), blog.getText().toString());
    }

    @Test
    public void lowBitrateAndLastStationApplyAtStart() {
        // last_station_title names no station, while last_station_index 3 points at one. Without
        // full access neither is used.
        prefs.edit().putBoolean("use_low_bitrate_on_mobile_inet", false).putString("last_station_title", "gone").putInt("last_station_index", 3).commit();
        MainActivity activity = Host.start().get();
        // Turning off use_low_bitrate_on_mobile_inet clears the static Station.fallbackEnabled.
        assertFalse(Station.fallbackEnabled);
        assertEquals(0, activity.player.currentIndex);

        MainActivity.fullAccess = true;
        // With full access, the saved index 3 is restored even though its title matches nothing.
        assertEquals(3, Host.start().get().player.currentIndex);
        prefs.edit().putBoolean("remember_last", false).commit();
        assertEquals(0, Host.start().get().player.currentIndex);
        // A matching title wins over the saved index: the lower-case longer title still finds
        // Вера.
        prefs.edit().putBoolean("remember_last", true).putString("last_station_title", "радио вера").commit();
        assertEquals("Вера", MainActivity.stations.get(Host.start().get().player.currentIndex).name);
    }

    @Test
    public void autoplayOnStartIsPaid() {
        prefs.edit().putBoolean("autoplay_on_start", true).commit();
        // Autoplay is ignored without full access, so the player stays idle.
        assertEquals("idle", Host.start().get().player.getPlayerState());
        MainActivity.fullAccess = true;
        assertEquals("play", Host.start().get().player.getPlayerState());
    }

    @Test
    public void volumeBarFollowsItsOrientationAndKeepsTheVolumePerStation() {
        // Only the vertical bar is shown, and the horizontal one is gone.
        prefs.edit().putString("volume_bar_orientation", "vertical").commit();
        MainActivity activity = Host.start().get();
        SeekBar bar = activity.findViewById(R.id.volumeBarVertical);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.volumeBarHorizontal).getVisibility());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener is called directly as if the user dragged to 5, which sets the music stream
        // volume.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5, true);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // rank stays 0 without full access. With it, the dragged value is stored per station in
        // rank.
        assertEquals(0, MainActivity.stations.get(0).rank);

        MainActivity.fullAccess = true;
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6, true);
        assertEquals(6, MainActivity.stations.get(0).rank);
        // The volume is dropped by hand, so restoreVolume on a new start must put back the
        // station's saved 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        Host.start().get().player.restoreVolume();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void reorderByUsageCountsChoicesAndFollowsTheStation() {
        // reorder_by_usage is on, but the counting behind it is paid.
        prefs.edit().putBoolean("reorder_by_usage", true).commit();
        MainActivity activity = Host.start().get();
        String third = MainActivity.stations.get(3).name;
        MainActivityTest.listResult(activity, new Intent().putExtra("selected_index", 3));
        // Without full access the choice is not counted and the catalogue order is unchanged.
        assertEquals(0, prefs.getInt("usage_counter_" + third, 0));
        assertEquals(third, MainActivity.stations.get(3).name);

        MainActivity.fullAccess = true;
        MainActivityTest.listResult(activity, new Intent().putExtra("selected_index", 3));
        assertEquals(1, prefs.getInt("usage_counter_" + third, 0));
        // With one count the chosen station moves to the front, and currentIndex follows it to 0
        // instead of staying at 3.
        assertEquals(third, MainActivity.stations.get(0).name);
        assertEquals(0, activity.player.currentIndex);
    }

    @Test
    public void sleepTimerIsPaidAndStopsPlaybackAlsoAfterLeaving() {
        // The looper is later advanced 10 minutes for this timer to fire, so the value is taken in
        // minutes.
        prefs.edit().putInt("time_to_sleep", 10).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        MyPlayer player = activity.player;
        activity.findViewById(R.id.playButton).performClick();
        Host.idle();
        // Free users get the paid message as a toast and no timer.
        activity.findViewById(R.id.sleepButton).performClick();
        assertEquals(activity.getString(R.string.listview_paid), ShadowToast.getTextOfLatestToast());

        MainActivity.fullAccess = true;
        activity.findViewById(R.id.sleepButton).performClick();
        // Advancing the main looper 10 minutes runs the timer and puts the player asleep.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MINUTES);
        assertEquals("asleep", player.getPlayerState());
        // Choosing a station again brings playback back.
        MainActivityTest.listResult(activity, new Intent().putExtra("selected_index", 2));
        assertEquals("play", player.getPlayerState());

        activity.findViewById(R.id.sleepButton).performClick();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MINUTES);
        // This press after 5 minutes restarts the countdown. The first timer would have fired 5
        // minutes later, yet playback goes on for 9 minutes after destroy and stops only at the
        // full 10.
        activity.findViewById(R.id.sleepButton).performClick();
        controller.destroy();
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.MINUTES);
        assertEquals("play", player.getPlayerState());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES);
        assertEquals("asleep", player.getPlayerState());
    }
}

/*
 * Covers MainActivity's basic flow. It checks the first station shown at start, the play button
 * toggling player state, results from the station list, whether leaving stops the player service,
 * and the static helpers. listResult simulates the round trip to the list screen, and
 * MainActivityDataTest and PlayerTest reuse it. Every test starts from Host.start(), and
 * fullAccess is reset around each one because it is static.
 */
package ru.garbedor.andrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        MainActivity.fullAccess = false;
    }

    @After
    public void tearDown() {
        MainActivity.fullAccess = false;
    }

    /**
     * Reads a TextView's text by id. The cast fails if the id names some other view type.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the list button, takes the intent MainActivity started for a result, and answers it
     * with RESULT_OK and the given data. It then idles so playback changes settle, and returns the
     * request so callers can check what the list was sent.
     */
    static Intent listResult(MainActivity activity, Intent data) {
        activity.findViewById(R.id.listButton).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        Host.idle();
        return request;
    }

    @Test
    public void startsOnItsFirstStation() {
        MainActivity activity = Host.start().get();
        assertEquals(MainActivity.stations.get(0).name, text(activity, R.id.stationName));
        assertEquals(0, activity.player.currentIndex);
        assertEquals("idle", activity.player.getPlayerState());
    }

    @Test
    public void playThenPauseShowsTheState() {
        MainActivity activity = Host.start().get();
        Button play = activity.findViewById(R.id.playButton);
        play.performClick();
        Host.idle();
        assertEquals("play", activity.player.getPlayerState());
        assertEquals(activity.getString(R.string.pause), play.getText().toString());

        play.performClick();
        Host.idle();
        assertEquals("pause", activity.player.getPlayerState());
        assertEquals(activity.getString(R.string.play), play.getText().toString());
    }

    @Test
    public void listResultPlaysTheChosenStationAndEmptyTabChangesNothing() {
        MainActivity activity = Host.start().get();
        Intent request = listResult(activity, new Intent().putExtra("selected_index", 2));
        // The list is told which station plays now, index 0 at start.
        assertEquals(0, request.getIntExtra("selected_station_index", -1));
        assertEquals(2, activity.player.currentIndex);
        assertEquals("play", activity.player.getPlayerState());
        assertEquals(MainActivity.stations.get(2).name, text(activity, R.id.stationName));

        // An intent without selected_index leaves the station and playback as they were.
        listResult(activity, new Intent());
        assertEquals(2, activity.player.currentIndex);
        assertEquals("play", activity.player.getPlayerState());
    }

    @Test
    public void leavingShutsTheServiceDownUnlessItPlays() {
        // Three cases: never played, playing, and play pressed but not yet idled.
        org.robolectric.android.controller.ActivityController<MainActivity> idle = Host.start();
        MyPlayer idlePlayer = idle.get().player;
        idle.destroy();
        // An idle player stops its own service when the activity is destroyed.
        assertTrue(shadowOf(idlePlayer).isStoppedBySelf());

        org.robolectric.android.controller.ActivityController<MainActivity> playing = Host.start();
        MyPlayer playingPlayer = playing.get().player;
        playing.get().findViewById(R.id.playButton).performClick();
        Host.idle();
        playing.destroy();
        assertFalse(shadowOf(playingPlayer).isStoppedBySelf());
        assertEquals("play", playingPlayer.getPlayerState());

        org.robolectric.android.controller.ActivityController<MainActivity> starting = Host.start();
        MyPlayer startingPlayer = starting.get().player;
        starting.get().findViewById(R.id.playButton).performClick();
        // Destroyed before Host.idle(), while playback is still starting. The service stays anyway
        // and reaches play once the looper runs.
        starting.destroy();
        assertFalse(shadowOf(startingPlayer).isStoppedBySelf());
        Host.idle();
        assertEquals("play", startingPlayer.getPlayerState());
    }

    @Test
    public void staticHelpers() {
        assertEquals("http://radio.example/live", MainActivity.fixStreamUrl("radio.example/live"));
        assertEquals("https://radio.example/live", MainActivity.fixStreamUrl("https://radio.example/live"));
        assertEquals("", MainActivity.fixStreamUrl(""));
        assertFalse(MainActivity.hasFullAccess());

        // With a null array the result is 0. Null entries are skipped, and the largest date, 9,
        // wins.
        MainActivity.blogEntries = null;
        assertEquals(0, MainActivity.updateLatestBlogEntryDate());
        MainActivity.blogEntries = new BlogEntry[]{new BlogEntry("a", "", "", 5), null, new BlogEntry("b", "", "", 9)};
        assertEquals(9, MainActivity.updateLatestBlogEntryDate());

        MainActivity.notes = new ArrayList<>(List.of("one", "two"));
        MainActivity.removeNote("one");
        assertEquals(List.of("two"), MainActivity.notes);

        // Two stations share a name in different languages. The lookup ignores case in language
        // and name, and a language not present gives -1.
        MainActivity.stations = new ArrayList<>(List.of(
                new Station("ru", "A", new StreamUrl[0]), new Station("sr", "A", new StreamUrl[0])));
        assertEquals(1, MainActivity.indexOfStation(new Station("SR", "a", new StreamUrl[0])));
        assertEquals(-1, MainActivity.indexOfStation(new Station("en", "A", new StreamUrl[0])));
    }
}

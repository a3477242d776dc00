/*
 * Drives the station list screen under Robolectric. Each test opens ListActivity, with or without
 * a selected_station_index extra, and switches tabs by clicking flag views. It then checks the
 * station names in the adapter, the result intent the screen finishes with, and how stars and the
 * paid check behave. Static state in MainActivity (fullAccess, stations) and the SettingsActivity
 * preferences carry across calls. So setUp resets fullAccess and runs Host.start() first, which
 * fills MainActivity.stations before any list opens.
 */
package ru.garbedor.andrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    /**
     * Preferences file named SettingsActivity, where favourites and the now-playing option are
     * read back. The chosen tab lives in a separate ListActivity file, reached through listPrefs.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // fullAccess is static, so a true value left by an earlier test would unlock paid features
        // here.
        MainActivity.fullAccess = false;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        Host.start();
    }

    @After
    public void tearDown() {
        // Reset again because myRadioTabIsPaidForChoosingAndStars turns it on partway through.
        MainActivity.fullAccess = false;
    }

    /**
     * Opens the list as if catalogue entry 0 were playing, running create, start and resume
     * through setup(). The tab shown is whichever tab the list preferences last saved.
     */
    private static ListActivity open() {
        return Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("selected_station_index", 0)).setup().get();
    }

    /**
     * Collects station names in adapter order, so assertions compare exactly what the current tab
     * displays. The cast relies on the adapter holding Station items.
     */
    private static List<String> shown(ListActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.stationList.getAdapter().getCount(); i++)
            names.add(((Station) list.stationList.getAdapter().getItem(i)).name);
        return names;
    }

    /**
     * A ListView creates child views only after measure and layout, so it gets a fixed 480 by 2000
     * size first. getChildAt counts from the first visible row, so position equals the adapter
     * index only while the list sits at the top.
     */
    private static View row(ListActivity list, int position) {
        ListView view = list.stationList;
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
        return view.getChildAt(position);
    }

    @Test
    public void opensOnTheDefaultTabThenTheSavedOneAndFlagsSwitchTabAndLanguageAndScrollsToThePlayingStation() {
        // Built without the extra and with no saved tab, so the default tab opens, holding two
        // stations.
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        assertEquals(List.of("Ancient Faith Music", "Ancient Faith Talk"), shown(controller.get()));

        // One flag click switches both the tab and the app language.
        controller.get().findViewById(R.id.flag_sr).performClick();
        assertEquals(List.of("Глас", "Логос"), shown(controller.get()));
        assertEquals("sr", LocaleHelper.getLanguage(controller.get()));
        // The chosen tab is written on pause, so a list opened afterwards starts on it.
        controller.pause();
        assertEquals("sr", controller.get().listPrefs.getString("flag", null));
        assertEquals(List.of("Глас", "Логос"), shown(open()));

        controller.get().listPrefs.edit().putString("flag", "myradio").commit();
        // The playing station is row 11 of its tab (6 default radios, then these), index 22 of all.
        for (int i = 0; i < 20; i++) MainActivity.stations.add(new Station("myradio", "Extra " + i, new StreamUrl[0]));
        // indexOfStation matches on language and name only, so a probe Station with null streams
        // finds the added entry.
        int extra = MainActivity.indexOfStation(new Station("myradio", "Extra 5", null));
        ListActivity mine = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("selected_station_index", extra)).setup().get();
        Host.idle();
        // The list scrolls so the playing row sits three rows below the top: row 11 gives first
        // visible position 11 - 3 = 8.
        assertEquals(11 - 3, mine.stationList.getFirstVisiblePosition());
    }

    @Test
    public void choosingReturnsTheIndexInTheCatalogue() {
        ListActivity list = open();
        list.findViewById(R.id.flag_ro).performClick();
        // Position 1 on the ro tab. The result carries the catalogue index rather than the tab
        // position, which is why the name is looked up in MainActivity.stations.
        list.stationList.performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());
        int index = shadowOf(list).getResultIntent().getIntExtra("selected_index", -1);
        assertEquals("Putna", MainActivity.stations.get(index).name);
    }

    @Test
    public void anEmptyTabClosesAtOnceWithoutAChoice() {
        // The saved tab is myradio, and every myradio station is then removed, so the list opens
        // empty.
        RuntimeEnvironment.getApplication().getSharedPreferences("ListActivity", Context.MODE_PRIVATE).edit().putString("flag", "myradio").commit();
        MainActivity.stations.removeIf(station -> station.language.equals("myradio"));
        ListActivity list = open();
        // An empty tab finishes with RESULT_OK but no selected_index. MainActivity treats that as
        // no change.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertFalse(shadowOf(list).getResultIntent().hasExtra("selected_index"));
    }

    @Test
    public void starTogglesAFavouriteAndSavesIt() {
        ListActivity list = open();
        list.findViewById(R.id.flag_en).performClick();
        // Row 1 on the en tab is its second station. Its star marks it favourite and writes the
        // favourites as a JSON array of titles.
        row(list, 1).findViewById(R.id.star).performClick();
        assertTrue(MainActivity.stations.get(MainActivity.indexOfStation(new Station("en", "Ancient Faith Talk", null))).favorite);
        assertEquals("[{\"title\":\"Ancient Faith Talk\"}]", prefs.getString("favorite_stations", null));
        // A second click on the same star clears the favourite and leaves an empty JSON array
        // instead of removing the key.
        row(list, 1).findViewById(R.id.star).performClick();
        assertEquals("[]", prefs.getString("favorite_stations", null));
    }

    @Test
    public void myRadioTabIsPaidForChoosingAndStars() {
        ListActivity list = open();
        list.findViewById(R.id.flag_myradio).performClick();
        String paid = list.getString(R.string.listview_paid);

        // Without full access, a tap on the myradio tab shows a dialog with the paid message and
        // keeps the list open.
        list.stationList.performItemClick(null, 0, 0);
        assertFalse(list.isFinishing());
        assertEquals(paid, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // The star is gated the same way: a dialog shows and the station stays unmarked.
        row(list, 0).findViewById(R.id.star).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MainActivity.stations.get(MainActivity.indexOfStation(new Station("myradio", "Духовная музыка", null))).favorite);

        // Once fullAccess is set, the same tap finishes the list.
        MainActivity.fullAccess = true;
        list.stationList.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
    }

    @Test
    public void rowsShowWhatPlaysNowWhenTheOptionIsOn() throws Exception {
        // A local web server serves the station's now-playing page. Its JSON reply should render
        // as time, author and title: 10:00. Bach - Fugue.
        try (MockWebServer site = new MockWebServer()) {
            site.enqueue(new MockResponse().setBody("{\"time\": \"10:00\", \"author\": \"Bach\", \"title\": \"Fugue\"}"));
            site.start();
            Station orfej = MainActivity.stations.get(MainActivity.indexOfStation(new Station("ru", "Орфей", null)));
            orfej.website = site.url("/now").toString();
            // Clearing nowPlaying means the await below passes only after a fetch has filled it.
            orfej.nowPlaying = "";
            // The option is stored before the list is built so that this list sees it.
            prefs.edit().putBoolean("now_playing_in_stations_list", true).commit();
            ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("selected_station_index", 0)).setup();
            ListActivity list = controller.get();
            list.findViewById(R.id.flag_ru).performClick();
            // The row position is found by name, as the tab order comes from the catalogue.
            int position = shown(list).indexOf("Орфей");
            // Host.await polls the condition and returns false if it never holds.
            assertTrue(Host.await(() -> orfej.nowPlaying.length() > 0));
            TextView text = row(list, position).findViewById(R.id.text2);
            assertEquals("10:00. Bach - Fugue", text.getText().toString());
            assertEquals(View.VISIBLE, row(list, position).findViewById(R.id.now_playing_row).getVisibility());

            // Leaving the list stops the updates, and coming back starts them again.
            site.enqueue(new MockResponse().setBody("{\"time\": \"11:00\", \"author\": \"Bach\", \"title\": \"Air\"}"));
            // The second queued reply can only be served by a later poll, so seeing 11:00 after
            // restart shows polling resumed.
            controller.pause().stop();
            controller.restart().start().resume();
            assertTrue(Host.await(() -> orfej.nowPlaying.equals("11:00. Bach - Air")));
            // Redraws the rows from the updated station data.
            list.refreshAdapter();
        }
    }
}

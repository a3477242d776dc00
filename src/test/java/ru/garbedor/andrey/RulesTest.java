/*
 * Unit tests of the app's rule-level logic under Robolectric: now-playing parsing for named
 * stations and Icecast pages, title cleaning and track checks, stream choice by network type,
 * stream URL rewriting, StationManager tabs and its two station orders. Each network fetch goes to
 * a local MockWebServer, and the station's website field is pointed at that server.
 * Station.fallbackEnabled is static and shared with other test classes, so tearDown puts it back
 * to true after every test.
 */
package ru.garbedor.andrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void tearDown() {
        // Tests here and in SettingsActivityTest switch this flag off. A test that fails midway
        // would otherwise leave later tests running with fallback disabled.
        Station.fallbackEnabled = true;
    }

    /**
     * The station is "ru" with one 64 kbit mp3 stream, and only the name and website change.
     * NowPlayingFetcher picks its parsing branch from the name.
     */
    private static Station station(String name, String website) {
        Station station = new Station("ru", name, new StreamUrl[]{new StreamUrl("http://a.example/", 64, "mp3")});
        station.website = website;
        return station;
    }

    /**
     * Serves the body once from a fresh server and overwrites the station's website with that
     * server's URL, so any website passed to station() is lost. The server closes when the try
     * block ends.
     */
    private static String fetch(Station station, String body) throws Exception {
        try (MockWebServer site = new MockWebServer()) {
            site.enqueue(new MockResponse().setBody(body));
            site.start();
            station.website = site.url("/status").toString();
            return new NowPlayingFetcher(station, null).fetch(false);
        }
    }

    @Test
    public void icecastStatusPageGivesTheSongOfTheStationsMount() throws Exception {
        // The subtitle "icecast" selects the Icecast parser and the description gives the mount.
        // The page lists /other first, so the expected "Artist - Song" shows that the heading of
        // the matching mount is used, not the first streamdata cell.
        Station station = station("Icecast radio", "");
        station.subtitle = "icecast";
        station.description = "/live";
        String page = "<h3>Mount Point /other</h3><table><tr><td>Current Song:</td><td class=\"streamdata\">Wrong</td></tr></table>\n"
                + "<h3>Mount Point /live</h3><table><tr><td>Current Song:</td><td class=\"streamdata\">Artist - Song</td></tr></table>\n";
        assertEquals("Artist - Song", fetch(station, page));
    }

    @Test
    public void namedJsonBranches() throws Exception {
        // For Вера the first array entry becomes "Title (Artist)". A title of "-" gives the empty
        // string rather than "-".
        assertEquals("Title (Artist)", fetch(station("Вера", ""), "[{\"title\": \"Title\", \"artist\": \"Artist\"}]"));
        assertEquals("", fetch(station("Вера", ""), "[{\"title\": \"-\"}]"));
        try (MockWebServer site = new MockWebServer()) {
            // Вера is asked for the time of day in UTC-5, with the 24-hour hour.
            site.enqueue(new MockResponse().setBody("[]"));
            Station vera = station("Вера", site.url("/vera").toString());
            // The hour is read both before and after the fetch, and either one is accepted. A
            // request sent at 10:00:00 after a "before" of 9 still passes.
            int before = java.time.LocalTime.now(java.time.ZoneOffset.ofHours(-5)).getHour();
            new NowPlayingFetcher(vera, null).fetch(false);
            // Only the text before the first colon of the time parameter is compared.
            int hour = Integer.parseInt(site.takeRequest().getRequestUrl().queryParameter("time").split(":")[0]);
            assertTrue(hour == before || hour == java.time.LocalTime.now(java.time.ZoneOffset.ofHours(-5)).getHour());
        }
        // Орфей is expected to format as "time. author - title (performer1, performer2)". A body
        // that is not JSON gives the fixed station text instead of an error.
        assertEquals("10:00. Bach - Fugue (Choir, Organ)", fetch(station("Орфей", ""),
                "{\"time\": \"10:00\", \"author\": \"Bach\", \"title\": \"Fugue\", \"performer1\": \"Choir\", \"performer2\": \"Organ\"}"));
        assertEquals("В эфире радио Орфей", fetch(station("Орфей", ""), "not json"));
    }

    @Test
    public void cleanTitleAndIsValidTrack() {
        // This constructor takes only the application context, which is enough for cleanTitle and
        // isValidTrack.
        NowPlayingFetcher fetcher = new NowPlayingFetcher(RuntimeEnvironment.getApplication());
        // The expected cleanups are as follows. A "???" or "Неизвестно" artist is dropped together
        // with its " - ". A run of dashes becomes ". ". Tags are stripped, &amp; is decoded and
        // double spaces collapse. "Prog. 5" is cleared completely.
        assertEquals("Song", fetcher.cleanTitle("??? - Song"));
        assertEquals("Artist. Title", fetcher.cleanTitle("Artist---Title"));
        assertEquals("Tom & Jerry", fetcher.cleanTitle("<b>Tom</b> &amp;  Jerry"));
        assertEquals("", fetcher.cleanTitle("Prog. 5"));
        assertEquals("Song", fetcher.cleanTitle("Неизвестно - Song"));
        assertTrue(fetcher.isValidTrack("Song"));
        // Each string is also the assertion message, so a failure names the case that was wrongly
        // accepted.
        for (String bad : new String[]{"", "a????b", "html page", "utf-8", "bad \uFFFD"})
            assertFalse(bad, fetcher.isValidTrack(bad));
    }

    @Test
    public void selectStreamAndOtherStream() {
        StreamUrl low = new StreamUrl("http://low.example/", 64, "mp3"), high = new StreamUrl("http://high.example/", 128, "mp3");
        Station station = new Station("ru", "Two", new StreamUrl[]{low, high});
        // new String makes a separate object, so this checks that network names are compared by
        // content. Wifi gets 128 kbit and mobile gets 64. With fallback off, mobile also gets 128.
        assertEquals(high, station.selectStream(new String("wifi")));
        assertEquals(low, station.selectStream("mobile"));
        Station.fallbackEnabled = false;
        assertEquals(high, station.selectStream("mobile"));
        Station.fallbackEnabled = true;

        // A stream with bitrate 0 and an empty codec is passed over on wifi even though it comes
        // first.
        assertEquals(low, new Station("ru", "Z", new StreamUrl[]{new StreamUrl("http://zero.example/", 0, ""), low}).selectStream("wifi"));

        // getOtherStream matches the given stream by URL text, in either array order. A copy built
        // from new String(low.url) still leads to high, and a station with one stream returns that
        // same stream.
        assertEquals(high, station.getOtherStream(low));
        assertEquals(low, station.getOtherStream(high));
        assertEquals(high, station.getOtherStream(new StreamUrl(new String(low.url), 64, "mp3")));
        assertEquals(low, new Station("ru", "Two", new StreamUrl[]{high, low}).getOtherStream(new StreamUrl(high.url, 128, "mp3")));
        assertEquals(low, new Station("ru", "One", new StreamUrl[]{low}).getOtherStream(low));
    }

    @Test
    public void streamUrlRewritesTheOldStreamPrefixOnly() {
        // Only the old host-and-port prefix is rewritten, and the path is kept. Other URLs are
        // unchanged. A null bitrate becomes 0 and a null codec becomes "".
        assertEquals("http://stream.example:8001/live/a", new StreamUrl("http://203.0.113.10:24000/live/a", 64, "mp3").url);
        assertEquals("http://other.example/live", new StreamUrl("http://other.example/live", 64, "mp3").url);
        StreamUrl plain = new StreamUrl("http://x.example/", null, null);
        assertEquals(0, (int) plain.bitrate);
        assertEquals("", plain.codec);
    }

    @Test
    public void stationManagerTabs() {
        // MainActivity.stations is static and stays replaced after this test. It holds one station
        // each for ru, myradio and sr.
        MainActivity.stations = new ArrayList<>(List.of(station("Вера", ""),
                new Station("myradio", "Mine", new StreamUrl[0]), new Station("sr", "Глас", new StreamUrl[0])));
        StationManager nullTab = new StationManager(null);
        assertEquals("ru", nullTab.getSelectedLanguage());
        assertEquals(1, nullTab.getStations().size());

        // The unknown tab reports "" until getStations runs and falls back to ru. So the value of
        // getSelectedLanguage depends on call order.
        StationManager unknown = new StationManager("xx");
        assertEquals("", unknown.getSelectedLanguage());
        assertEquals("Вера", unknown.getStations().get(0).name);
        assertEquals("ru", unknown.getSelectedLanguage());

        StationManager mine = new StationManager("myradio");
        assertEquals("Mine", mine.getStations().get(0).name);
        // Passing a language to getStations also changes the selected language, here from myradio
        // to sr.
        assertEquals("Глас", mine.getStations("sr").get(0).name);
        assertEquals("sr", mine.getSelectedLanguage());
    }

    @Test
    public void nameAndRankOrders() {
        Station latin = station("Anchor", ""), cyrillicB = station("Вера", ""), cyrillicA = station("Алфавит", "");
        List<Station> list = new ArrayList<>(List.of(latin, cyrillicB, cyrillicA));
        // NameComparator sorts Cyrillic names first, alphabetically, and Latin names after them.
        list.sort(new StationManager.NameComparator());
        assertEquals(Arrays.asList(cyrillicA, cyrillicB, latin), list);

        // RankComparator puts the higher priority first (5, then 2, then the unset one), and this
        // overrides the name order.
        latin.priority = 5;
        cyrillicA.priority = 2;
        list.sort(new StationManager.RankComparator());
        assertEquals(Arrays.asList(latin, cyrillicA, cyrillicB), list);
    }
}

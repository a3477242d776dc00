/*
 * Polls a station's now-playing text on a low-priority background thread and passes it either to
 * the main player or to a station list screen. start() stops any earlier poll, clears nowPlaying
 * and starts a HandlerThread; once its looper is ready, that thread builds a Handler and posts
 * refreshTask. refreshTask calls fetch(true) and reposts itself after a delay chosen per station.
 * fetch() picks parsing branches by station name or subtitle, downloads station.website, pulls a
 * title out of HTML, XML or JSON into nowPlaying, and sends message 1 to the handler.
 * handleMessage cleans and checks that text, then updates station.nowPlaying and the broadcast,
 * widget or list adapter, depending on which constructor was used; stop() cancels the queued work,
 * quits the thread and nulls it and the handler.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.unbescape.html.HtmlEscape;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class NowPlayingFetcher {
    /**
     * Created on the poll thread inside onLooperPrepared, so it is still null for a short time
     * after start() returns; stop() sets it back to null.
     */
    private Handler handler;
    /**
     * Null whenever polling is stopped; fetch(true) checks it first and returns an empty string
     * when it is null.
     */
    private HandlerThread thread;
    /**
     * Set by the ListActivity constructor or by start(); fetch reads its website, name, subtitle
     * and language, so it must be set before any fetch runs.
     */
    private Station station;
    /**
     * Only the MainActivity constructor sets this; it is the context handed to every
     * PlayerBroadcaster call.
     */
    Context context;
    /**
     * This keeps the last fetched text across polls of one station; start() clears it. Failed
     * fetches leave it as it was.
     */
    public String nowPlaying = "";
    /**
     * Either "MainActivity" or "ListActivity", fixed by the constructor; it decides whether
     * handleMessage broadcasts or refreshes the list adapter, and whether stop() hides the widget.
     */
    private String activityName;
    /**
     * Only set in ListActivity mode; handleMessage uses it to reach the UI thread and the adapter.
     */
    private ListActivity listActivity;
    /**
     * refreshTask checks this before each fetch; stop() sets it and start() clears it, but only
     * after the website check passes, so an early return from start() leaves it true.
     */
    boolean stopped = false;
    /**
     * A station named here starts polling even when its website is null or empty; any other
     * station needs a non-empty website. fetch still returns an empty string at once for a null
     * website, so such a known station only polls without result.
     */
    private String[] knownStations = {"Народное", "Радонеж", "Вера", "Вера луг духовный", "Вера классик", "Вера о людях и смыслах", "Вера и время", "Благо", "Образ",
            "Благовестие", "Воскресение", "Глаголь", "Град Петров", "Старое радио детям", "Поляна сказок", "Детское радио", "Колыбельные", "ТМ-Радио",
            "Сказка за сказкой", "Детская сказка", "Храм Живоначальной Троицы", "Новолетие", "Духовная музыка", "Orthodox chants",
            "Орфей", "Логос", "Манастир Подмаине", "Глас", "Глас духовна музика", "Благовести", "Земља живих", "Беседа",
            "Ortodoxia tinerilor", "Deisis", "Putna", "Logos (Moldova)", "Πεμπτουσία", "EndoksosFM Radio", "Orthodox heaven",
            "The Rudder", "The Anchor", "Un radio pentru cei mici", "Journal Spiritual", "Ancient Faith Music", "Ancient Faith Talk"};
    /**
     * Runs on the poll thread: one fetch, then one delayed repost of itself, so there is one fetch
     * per cycle and the chain ends once stopped is set or the handler changes.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (stopped == false) {
                try {
                    // Passing true makes fetch return at once if stop() has already cleared the
                    // thread. Any runtime exception is caught here so that the repost below still
                    // happens.
                    fetch(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // base delay after which refresh will occur
                int baseDelay = 10000;

                // Later checks override earlier ones, but the three name groups do not overlap, so
                // their order does not matter; for example "Глаголь" polls every 20000 ms and a
                // name in none of the groups keeps 10000 ms.
                if (station.name.equalsIgnoreCase("Образ") || station.name.equalsIgnoreCase("Воскресение") || station.name.equalsIgnoreCase("Град Петров") ||
                    station.name.equalsIgnoreCase("Новолетие") || station.name.equalsIgnoreCase("Благовещение") || station.name.equalsIgnoreCase("Колыбельные"))
                    baseDelay = 60000;
                if (station.name.equalsIgnoreCase("Благовестие") || station.name.equalsIgnoreCase("Старое радио детям"))
                    baseDelay = 30000;
                if (station.name.equalsIgnoreCase("Глаголь") || station.name.equalsIgnoreCase("Народное"))
                    baseDelay = 20000;

                // handler is nulled by stop() and replaced by start(), so a run on a quit thread
                // does not repost.
                Handler current = handler;
                // The looper comparison also covers a restart: when start() has already installed
                // a new handler, an older task still running on the quit thread sees a different
                // looper and does not post a second, parallel chain onto the new thread.
                if (current != null && current.getLooper() == Looper.myLooper())
                    current.postDelayed(refreshTask, baseDelay);
            }
        }
    };

    /**
     * Main player mode; station stays null until start() supplies one, so refresh() does nothing
     * before that.
     */
    NowPlayingFetcher(Context context) {
        this.context = context;
        this.activityName = "MainActivity";
    }

    /**
     * List mode for one row's station; context stays null here, which is why widget broadcasts are
     * only sent in MainActivity mode.
     */
    NowPlayingFetcher(Station station, ListActivity activity) {
        this.activityName = "ListActivity";
        this.station = station;
        this.listActivity = activity;
    }

    /**
     * Returns null when building the parser or parsing fails in any way; the error message is
     * logged, and callers must check for null before using the result.
     */
    private Document parseXml(String str) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        InputSource is;
        Document doc = null;
        try {
            db = dbf.newDocumentBuilder();
            is = new InputSource();
            is.setCharacterStream(new StringReader(str));
            doc = db.parse(is);
        }
        catch (ParserConfigurationException e) {
            DebugLog.log("Error: " + e.getMessage());
        }
        catch (SAXException e) {
            DebugLog.log("Error: " + e.getMessage());
        }
        catch (IOException e) {
            DebugLog.log("Error: " + e.getMessage());
        }
        catch (Exception e) {
            DebugLog.log("Error: " + e.getMessage());
        }

        return doc;
    }

    /**
     * Returns the value of the first direct text child only; for <p>Song <b>x</b></p> it gives
     * "Song " and leaves out the nested "x". A null node, a node without children or one with no
     * text child gives "".
     */
    private String getNodeText(Node elem) {

        if (elem == null)
            return "";
        if(elem.hasChildNodes()){
            NodeList children = elem.getChildNodes();
            for(int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if(node.getNodeType() == Node.TEXT_NODE){
                    return node.getNodeValue();
                }
            }
        }
        return "";
    }


    /**
     * Rejects empty text and text with "????", the lowercase substrings "html" or "utf", or the
     * U+FFFD replacement character; the checks are case-sensitive, so "HTML" passes. A null
     * argument throws NullPointerException, which the main-mode handler catches.
     */
    boolean isValidTrack(String track) {
        boolean result = track.length() > 0 && !track.contains("????") && !track.contains("html") && !track.contains("utf")
                && !track.contains("\uFFFD");

        return result;
    }

    /**
     *
     * @param title string to process
     * @return string after clean up
     */
    String cleanTitle(String title) {
        // remove garbage from now playing
        title = title.replace("??? - ", "");
        // The "??? - " replacement comes first so that the separator goes with the marker; "- ???"
        // then removes a trailing marker, and any "???" that remains goes last, so "??? - Song"
        // becomes "Song" and not " - Song".
        title = title.replace("- ???", "");
        title = title.replace("???", "");
        // Runs of whitespace, newlines included, shrink to one space before tags are stripped, so
        // a title broken over several lines becomes one line.
        title = title.replaceAll("\\s{1,}", " ");
        // The reluctant .*? removes each tag on its own; with a greedy match, "<b>A</b> B
        // <i>C</i>" would lose everything between the first < and the last >.
        title = title.replaceAll("<.*?>", "");
        title = title.replaceAll("«»", "");
        // Worked trace: "??? - Artist---Song &amp; Co" becomes "Artist---Song &amp; Co", then
        // "Artist. Song &amp; Co", then, after unescaping and trim, "Artist. Song & Co".
        title = title.replace("---", ". ");
        title = title.replace("Неизвестно - ", "");

        // Text with either marker is dropped completely and not just trimmed, so isValidTrack
        // later rejects it as empty.
        if (title.contains("Prog.") || title.contains("DTD XHTML"))
            title = "";

        // Unescaping comes after tag removal, so an escaped "&lt;b&gt;" turns into a literal "<b>"
        // and stays in the title.
        title = HtmlEscape.unescapeHtml(title);

        return title.trim();
    }


    /**
     * Every station check below is a separate if, so more than one branch can run for one station,
     * for example an "icecast" subtitle together with a name match; each branch that succeeds
     * overwrites nowPlaying and sends message 1. A MalformedURLException in most branches returns
     * "" and skips every later branch. The return value is nowPlaying, which keeps its earlier
     * value when no branch sets it.
     */
    public String fetch(boolean doCheckThread) {
        // With doCheckThread false the fetch runs without a poll thread; the branches then skip
        // sending message 1 because thread is null, and the result is only returned.
        if (doCheckThread && thread == null) {
            DebugLog.log("Handler null in getUrlData, return");
            return "";
        }

        // Applies to every station, including the knownStations entries that start() lets through
        // without a website.
        if (station.website == null)
            return "";

        // Reads the page as XML and takes the text of any <p> element that has an attribute whose
        // value is exactly "current", whatever that attribute's name is.
        if (station.name.equalsIgnoreCase("Радонеж")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read Rodonezh data
            try {
                // InputStreamReader without a charset decodes with the platform default; most
                // branches read the same way.
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String result = "";
                // Each line is put back with "\n", since readLine drops line endings.
                while ((line = readFile.readLine()) != null)
                    result += line + "\n";

                readFile.close();

                Document responseXML = parseXml(result);    // read xml
                if (responseXML != null) {
                    try {
                        // parse to nodes marked as <p>
                        NodeList nodes = responseXML.getElementsByTagName("p");
                        DebugLog.log((Integer.toString(nodes.getLength())));
                        NamedNodeMap attrs;

                        for (int i = 0; i < nodes.getLength(); i++) {
                            Node n = nodes.item(i);

                            if (n.hasAttributes()) {
                                attrs = n.getAttributes();

                                for (int j = 0; j < attrs.getLength(); j++) {
                                    Node attr = attrs.item(j);

                                    if (attr.getNodeType() == Node.ATTRIBUTE_NODE) {
                                        // When several <p> elements match, each one overwrites
                                        // nowPlaying and sends its own message, so the last match
                                        // in document order is what remains.
                                        if (((Attr) attr).getValue().equals("current")) {    // node with attr "current" is now playing
                                            nowPlaying = getNodeText(nodes.item(i));

                                            if (thread != null && thread.isAlive()) {
                                                Message m = handler.obtainMessage(1);
                                                handler.sendMessage(m);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Uses the last live paragraph on the page; 21 is the length of the opening tag <p
        // class="live none"> being skipped.
        if (station.name.equalsIgnoreCase("Новолетие")) {
            URL data;
                try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String html = "";
                while ((line = readFile.readLine()) != null)
                    html += line + "\n";

                readFile.close();

                int now0 = html.lastIndexOf("<p class=\"live none\">");
                int now1 = html.indexOf("</p>", now0);

                String now = "";
                try {
                    // If substring throws, now stays empty, and nowPlaying is still set from it
                    // below, so a failed parse clears the text.
                    now = html.substring(now0 + 21, now1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                nowPlaying = HtmlEscape.unescapeHtml(now);

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The current item is taken from the left-column block up to </strong> and the next item
        // from the right-column block up to </div>; 39 and 40 are the lengths of the two opening
        // div tags.
        if (station.name.equalsIgnoreCase("Народное")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String html = "";
                while ((line = readFile.readLine()) != null)
                    html += line + "\n";

                readFile.close();

                int now0 = html.indexOf("<div class=\"translation-info left-col\">");
                int now1 = html.indexOf("</strong>", now0);
                int after0 = html.indexOf("<div class=\"translation-info right-col\">");
                int after1 = html.indexOf("</div>", after0);

                String now = "";
                String after = "";
                try {
                    now = html.substring(now0 + 39, now1);
                    after = html.substring(after0 + 40, after1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Newlines and tags are removed from both parts, so an item spread over several
                // lines of markup becomes one string.
                now = now.replaceAll("\n", "").replaceAll("<.*?>", "").trim();
				after = after.replaceAll("\n", "").replaceAll("<.*?>", "").trim();

				// nowPlaying changes only when the current part is non-empty, so a page without
				// that block keeps the earlier text; message 1 is sent either way. Example: "Утро"
				// and "Новости" give "Утро. Новости".
				if (now.length() > 0)
					nowPlaying = now + ". " + after;

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Takes the last name div on the page; 18 is the length of <div class="name">.
        if (station.name.equalsIgnoreCase("Образ")) {
            URL data;
                try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String html = "";
                while ((line = readFile.readLine()) != null)
                    html += line + "\n";

                readFile.close();

                int now0 = html.lastIndexOf("<div class=\"name\">");
                int now1 = html.indexOf("</div>", now0);

                // nowPlaying is set from now even when it stays empty, so a page without the div
                // clears the text.
                String now = "";
                try {
                    // Without a name div the text stays empty.
                    if (now0 >= 0) now = html.substring(now0 + 18, now1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                nowPlaying = now;

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The request names a date and time that the code computes itself from the device clock,
        // so this branch does not depend on the server's notion of now.
        if (station.name.equalsIgnoreCase("Вера")) {
            URL data;

            try {
                // The device's total UTC offset, DST included, is taken in milliseconds, then
                // split into hours plus 5 and leftover minutes and subtracted, which turns local
                // time into UTC minus 5 hours.
                Calendar cal = Calendar.getInstance();
                TimeZone tz = cal.getTimeZone();

                int offset = tz.getRawOffset();

                if (tz.inDaylightTime(new Date()))
                    offset = offset + tz.getDSTSavings();

                int gtm_offset_hrs = 5;
                // Example: at UTC+3 and 12:00 local, offset_hrs is 3 + 5 = 8, giving 04:00. At
                // UTC+5:30, 19800000 ms gives 330 minutes: hours 10, minutes 30. Integer division
                // and % keep the sign, so UTC-3:30 gives hours 2 and minutes -30, and 12:00
                // becomes 10:30.
                int offset_hrs = offset / 1000 / 60 / 60 + gtm_offset_hrs;
                int offset_min = offset / 1000 / 60 % 60;

                cal.add(Calendar.HOUR_OF_DAY, -offset_hrs);
                cal.add(Calendar.MINUTE, -offset_min);

                // Calendar.MONTH is zero-based, so 1 is added. The hour is the 24-hour field, so
                // 13:05 is sent as 13:5. None of the fields are zero-padded.
                data = new URL(station.website + "?station=vera&date=" + cal.get(Calendar.YEAR) + ":" + (cal.get(Calendar.MONTH) + 1) + ":" + cal.get(Calendar.DAY_OF_MONTH) + "&time=" + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read data from server
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String htmlData = "";
                while ((line = readFile.readLine()) != null) {
                    htmlData += line + "\n";
                }

                readFile.close();

                // fix invalid JSON from server
                try {
                    // The value -, which is not valid JSON, becomes the string "-", so {"title":
                    // -} parses as {"title": "-"}; a "-" title is cleared further down.
                    htmlData = htmlData.replaceAll(": -", ": \"-\"");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // read JSON
                try {
                    JSONArray jarray = new JSONArray(htmlData);
                    // Only the first array element is used; an empty array or bad JSON throws
                    // JSONException, which is logged, and nowPlaying is left unchanged with no
                    // message sent.
                    JSONObject jObject = jarray.getJSONObject(0);

                    String title = "";
                    if (jObject.has("title"))
                        title = jObject.getString("title");

                    String artist = "";
                    if (jObject.has("artist"))
                        artist = jObject.getString("artist");

                    // Example: title "Song" and artist "Singer" give "Song (Singer)"; an empty
                    // title drops the artist as well.
                    if (title.length() > 0) {
                        if (artist.length() > 0)
                            title += " (" + artist + ")";
                    }
                    else
                        title = "";

                    // Html.fromHtml decodes entities and drops markup; the check below clears the
                    // "-" placeholder made by the fix above.
                    nowPlaying = Html.fromHtml(title).toString();
                    if (nowPlaying.equals("-"))
                        nowPlaying = "";

                    if (thread != null && thread.isAlive()) {
                        Message m = handler.obtainMessage(1);
                        handler.sendMessage(m);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugLog.log(e.getMessage());
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both program and description must exist in the first array element, since getString
        // throws JSONException otherwise. Example: program "Утро" and description "Новости" give
        // "Утро. Новости"; an empty program gives just the description.
        if (station.name.equalsIgnoreCase("Благо")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read JSON
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String str = "";
                while ((line = readFile.readLine()) != null)
                    str += line + "\n";

                readFile.close();

                try {
                    JSONArray arr = new JSONArray(str);
                    JSONObject jsonObj = arr.getJSONObject(0);

                    String q = jsonObj.getString("program");
                    String t = "";
                    if (q.length() > 0)
                        t += q + ". ";
                    t += jsonObj.getString("description");

                    nowPlaying = Html.fromHtml(t).toString();

                    if (thread != null && thread.isAlive()) {
                        Message m = handler.obtainMessage(1);
                        handler.sendMessage(m);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugLog.log(e.getMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (station.name.equalsIgnoreCase("Благовестие")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String html = "";
                while ((line = readFile.readLine()) != null)
                    html += line + "\n";

                readFile.close();

                // Current song: td class="streamdata"

                int now0 = html.indexOf("/bv64");
                // Each search starts where the previous one matched: first the /bv64 mount, then
                // its Current Song: label, then the next streamdata cell. If one marker is
                // missing, the -1 start makes the next search begin at the top of the page.
                now0 = html.indexOf("Current Song:", now0);
                now0 = html.indexOf("<td class=\"streamdata\">", now0);
                int now1 = html.indexOf("</td>", now0);

                String now = "";
                try {
                    // 23 is the length of <td class="streamdata">; tags are stripped and "---"
                    // becomes ". ", so "Artist---Song" shows as "Artist. Song".
                    now = html.substring(now0 + 23, now1).replaceAll("<.*?>","").replace("---", ". ");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                nowPlaying = now;

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Covers every station whose subtitle is "icecast", in any case, so it can run in addition
        // to a name-based branch.
        if (station.subtitle.equalsIgnoreCase("icecast")) {
            // Runs only when station.lastPlayedTime is null or not greater than
            // MainApplication.versionCode; otherwise the branch only logs.
            if (station.lastPlayedTime == null || MainApplication.versionCode >= station.lastPlayedTime) {    // version check
                URL data;

                try {
                    data = new URL(station.website);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return "";
                }

                // read
                try {
                    BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                    String line = "";
                    String html = "";
                    // Reading stops after the first line where "Support icecast" appears after
                    // column 0; that line is kept, and anything after it is never downloaded.
                    while ((line = readFile.readLine()) != null) {
                        html += line + "\n";

                        // stop reading once this marker is reached
                        if (line.indexOf("Support icecast") > 0)
                            break;
                    }

                    readFile.close();

                    // station.description is used as the text that locates this station's block on
                    // a status page that lists several streams.
                    int mount0 = html.indexOf(station.description);
                    int song0 = html.indexOf("Current Song:", mount0);
                    // Falls back to the second label text when the first is not found after the
                    // station's block.
                    if (song0 == -1) {
                        song0 = html.indexOf("Currently playing:", mount0);
                    }

                    // Current song: td class="streamdata"
                    int skip = 23;
                    // skip is the length of the matched opening tag: 23 for <td
                    // class="streamdata">, 24 for <td class="streamstats">.
                    int now0 = html.indexOf("<td class=\"streamdata\">", song0);
                    if (now0 == -1) {
                        now0 = html.indexOf("<td class=\"streamstats\">", song0);
                        skip = 24;
                    }

                    int now1 = html.indexOf("</td>", now0);

                    String now = "";
                    try {
                        now = html.substring(now0 + skip, now1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If substring threw, now is empty here and the text is cleared.
                    nowPlaying = now;

                    if (thread != null && thread.isAlive()) {
                        Message m = handler.obtainMessage(1);
                        handler.sendMessage(m);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else
                DebugLog.log("version does not match for now playing");
        }

        // Same three-step search as the Благовестие branch, anchored on the mount name and the
        // Russian label text.
        if (station.name.equalsIgnoreCase("Глаголь")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String html = "";
                while ((line = readFile.readLine()) != null)
                    html += line + "\n";

                readFile.close();

                // Current song: td class="streamdata"

                int now0 = html.indexOf("radio-glagol");
                // Starts after the mount name so that the label of this mount is found and not one
                // from another stream on the same page.
                now0 = html.indexOf("Сейчас играет:", now0);
                now0 = html.indexOf("<td class=\"streamdata\">", now0);
                int now1 = html.indexOf("</td>", now0);

                String now = "";
                try {
                    now = html.substring(now0 + 23, now1).replaceAll("<.*?>","").replace("---", ". ");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                nowPlaying = now;

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Takes the first active div; 20 is the length of <div class="active">.
        if (station.name.equalsIgnoreCase("Воскресение")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String html = "";
                while ((line = readFile.readLine()) != null)
                    html += line + "\n";

                readFile.close();


                int now0 = html.indexOf("<div class=\"active\">");
                int now1 = html.indexOf("</div>", now0);

                String now = "";
                try {
                    now = html.substring(now0 + 20, now1).replaceAll("<.*?>","");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // A missing start or end marker clears the text, even if substring happened to
                // return something.
                if (now0 < 0 || now1 < 0)
                	now = "";
                
                // Unlike the other branches, nowPlaying is only assigned when the poll thread is
                // alive, so fetch(false) without a running thread returns the earlier value for
                // this station.
                if (thread != null && thread.isAlive()) {
                    nowPlaying = now;

                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Finds the last schedule widget, then the first "<p><em><p>" after it; 10 is the length
        // of that marker.
        if (station.name.equalsIgnoreCase("Град Петров")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String html = "";
                while ((line = readFile.readLine()) != null)
                    html += line + "\n";

                readFile.close();


                int now0 = html.lastIndexOf("<aside id=\"schedule_widget");
                now0 = html.indexOf("<p><em><p>", now0);
                int now1 = html.indexOf("</p>", now0);

                String now = "";
                try {
                    now = html.substring(now0 + 10, now1).replaceAll("<.*?>","");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                nowPlaying = now;
                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only for the Russian-language station of this name; the Serbian one is handled further
        // down. The request carries a desktop browser User-Agent, and only a 200 response is read.
        if (station.name.equalsIgnoreCase("Логос") && station.language.compareTo("ru") == 0) {
            try {
                URL obj = new URL(station.website);
                HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // success
                    try {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader readFile = new BufferedReader(new InputStreamReader(inputStream));

                        String line;
                        String answer = "";
                        while ((line = readFile.readLine()) != null)
                            answer += line + "\n";

                        readFile.close();

                        try {
                            // All parentheses are removed, including those inside the title, so
                            // ({"track":"A (live)"}) becomes {"track":"A live"}.
                            answer = answer.replace("(", "");
                            answer = answer.replace(")", "");
                            JSONObject jsonObj = new JSONObject(answer);
                            nowPlaying = jsonObj.getString("track");

                            if (thread != null && thread.isAlive()) {
                                Message m = handler.obtainMessage(1);
                                handler.sendMessage(m);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DebugLog.log(e.getMessage());
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The body is decoded as windows-1251 and taken whole as the title.
        if (station.name.equalsIgnoreCase("Храм Живоначальной Троицы")) {
            try {
                URL obj = new URL(station.website);
                HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // success
                    try {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader readFile = new BufferedReader(new InputStreamReader(inputStream, "windows-1251"));

                        String line;
                        String answer = "";
                        while ((line = readFile.readLine()) != null)
                            answer += line + "\n";

                        readFile.close();

                        try {
                            // cleanup from \uFFFD and ???
                            answer = answer.replace("???", "");
                            // After "???" is removed, any single "?" or U+FFFD left empties the
                            // text, so "Song ?" becomes "".
                            if (answer.contains("\uFFFD") || answer.contains("?"))
                                answer = ""; // unreadable
                            nowPlaying = answer;

                            if (thread != null && thread.isAlive()) {
                                Message m = handler.obtainMessage(1);
                                handler.sendMessage(m);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // A failure to connect or read here returns "" and skips all later branches.
                return "";
            }
        }

        // Uses the last "Currently playing:" label and the streamstats cell after it; 24 is the
        // length of that opening td tag.
        if (station.name.equalsIgnoreCase("Orthodox chants")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String html = "";
                // Reading stops after the first line with "/ezplay" after column 0; that line is
                // kept.
                while ((line = readFile.readLine()) != null) {
                    html += line + "\n";

                    // stop reading once this marker is reached
                    if (line.indexOf("/ezplay") > 0)
                        break;
                }

                readFile.close();

                int now0 = html.lastIndexOf("Currently playing:");
                now0 = html.indexOf("<td class=\"streamstats\">", now0);
                int now1 = html.indexOf("</td>", now0);

                String now = "";
                try {
                    now = html.substring(now0 + 24, now1);
                    now = now.replaceAll("<.*?>","");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                nowPlaying = now;
                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Joins optional JSON fields into one line; any missing field is simply left out.
        if (station.name.equalsIgnoreCase("Орфей")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String text = "";
                while ((line = readFile.readLine()) != null)
                    text += line + "\n";

                readFile.close();

                try {
                    JSONObject jsonObj = new JSONObject(text);
                    String time = "";
                    if (jsonObj.has("time"))
                        time = jsonObj.getString("time");
                    String author = "";
                    if (jsonObj.has("author"))
                        author = jsonObj.getString("author");
                    String title = "";
                    if (jsonObj.has("title"))
                        title = jsonObj.getString("title");
                    String details = "";
                    if (jsonObj.has("details"))
                        details = jsonObj.getString("details");
                    String fragmentTitle = "";
                    if (jsonObj.has("fragmenttitle"))
                        fragmentTitle = jsonObj.getString("fragmenttitle");
                    String performer1 = "", performer2 = "";
                    if (jsonObj.has("performer1"))
                        performer1 = jsonObj.getString("performer1");
                    if (jsonObj.has("performer2"))
                        performer2 = jsonObj.getString("performer2");

                    // Example: time "10:00", author "Бах", title "Месса" and performer1 "Хор" give
                    // "10:00. Бах - Месса (Хор)". With no author, the title still starts with " -
                    // ".
                    String now = "";
                    ArrayList<String> performers = new ArrayList<>();
                    if (isNotEmpty(performer1))
                        performers.add(performer1);
                    if (isNotEmpty(performer2))
                        performers.add(performer2);
                    if (isNotEmpty(time))
                        now += time + ". ";
                    if (isNotEmpty(author))
                        now += author;
                    if (isNotEmpty(title))
                        now += " - " + title;
                    if (isNotEmpty(details))
                        now += " - " + details;
                    if (isNotEmpty(fragmentTitle))
                        now += " - " + fragmentTitle;
                    if (performers.size() > 0)
                        now += " (" + TextUtils.join(", ", performers) + ")";

                    nowPlaying = Html.fromHtml(now).toString();
                } catch (JSONException e) {
                    // Invalid JSON puts a fixed station text in place of a title, and message 1
                    // below is still sent because it sits outside this try.
                    nowPlaying = "В эфире радио Орфей";
                }

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both stations read the same status page and look for the last /detskoe128 mount, then
        // its label and streamdata cell.
        if (station.name.equalsIgnoreCase("Старое радио детям") || station.name.equalsIgnoreCase("Поляна сказок")) {

            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String html = "";
                while ((line = readFile.readLine()) != null)
                    html += line + "\n";

                readFile.close();

                int now0 = html.lastIndexOf("/detskoe128");
                now0 = html.indexOf("Current Song:", now0);
                now0 = html.indexOf("<td class=\"streamdata\">", now0);
                int now1 = html.indexOf("</td>", now0);

                String now = "";
                try {
                    now = html.substring(now0 + 23, now1).replaceAll("<.*?>", "").replace("---", ". ");
                    // Each char is re-encoded as one ISO-8859-1 byte, with chars outside that
                    // range becoming '?', and the bytes are decoded again with the default
                    // charset; any U+FFFD in the result, or any exception, leaves the text empty.
                    byte b[] = now.getBytes("ISO-8859-1");
                    now = new String(b);

                    if (now.contains("\uFFFD"))
                        now = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    now = "";
                }

                nowPlaying = now;
                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reads an Icecast JSON status document, where icestats.source holds the stream data.
        if (station.name.equalsIgnoreCase("ТМ-Радио") || station.name.equalsIgnoreCase("Глас")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read icecast JSON status
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String text = "";
                while ((line = readFile.readLine()) != null)
                    text += line + "\n";

                readFile.close();

                try {
                    JSONObject jsonObj = new JSONObject(text);
                    JSONObject iceStats = null;
                    if (jsonObj.has("icestats"))
                        iceStats = jsonObj.getJSONObject("icestats");

                    String title = "";
                    if (iceStats != null) {
                        // single source object
                        if (station.name.equalsIgnoreCase("ТМ-Радио")) {
                            // For ТМ-Радио source is read as a single object; if it is missing or
                            // has no title, the text becomes empty.
                            JSONObject source = null;
                            if (iceStats.has("source"))
                                source = iceStats.getJSONObject("source");
                            if (source != null && source.has("title"))
                                title = source.getString("title");
                        }
                        // array of sources, the first one is used
                        if (station.name.equalsIgnoreCase("Глас")) {
                            // For Глас source must be an array and its first element is used; if
                            // source is a single object instead, getJSONArray throws and the catch
                            // below clears the text.
                            JSONArray sources = null;
                            if (iceStats.has("source"))
                                sources = iceStats.getJSONArray("source");
                            if (sources != null) {
                                JSONObject source = sources.getJSONObject(0);
                                if (source.has("title"))
                                    title = source.getString("title");
                                else
                                    title = "";
                            }
                        }
                    }

                    // A failed parse clears nowPlaying, and message 1 is sent in both cases since
                    // the send sits after the try.
                    nowPlaying = Html.fromHtml(title).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugLog.log(e.getMessage());
                    nowPlaying = "";
                }

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Matches any subtitle containing "101" as well as the named stations; the title comes
        // from result.short.title and is empty when any level is missing.
        if (station.subtitle.contains("101") || station.name.equalsIgnoreCase("Добрая музыка")
                || station.name.equalsIgnoreCase("Духовная музыка") || station.name.equalsIgnoreCase("Детская сказка")
                || station.name.equalsIgnoreCase("Сказка за сказкой") || station.name.equalsIgnoreCase("Колыбельные")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String text = "";
                while ((line = readFile.readLine()) != null)
                    text += line + "\n";

                readFile.close();

                try {
                    JSONObject jsonObj = new JSONObject(text);
                    JSONObject result = null;
                    if (jsonObj.has("result"))
                        result = jsonObj.getJSONObject("result");

                    String title = "";
                    if (result != null) {
                        JSONObject shortInfo = null;
                        if (result.has("short"))
                            shortInfo = result.getJSONObject("short");
                        if (shortInfo != null && shortInfo.has("title"))
                            title = shortInfo.getString("title");
                    }

                    nowPlaying = Html.fromHtml(title).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugLog.log(e.getMessage());
                    nowPlaying = "";
                }

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The title is the name field of the first array element; an empty array throws
        // JSONException, which clears the text.
        if (station.name.equalsIgnoreCase("Детское радио")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String text = "";
                while ((line = readFile.readLine()) != null)
                    text += line + "\n";

                readFile.close();

                try {
                    JSONObject jsonObj = new JSONArray(text).getJSONObject(0);
                    String name = "";
                    if (jsonObj != null && jsonObj.has("name"))
                        name = jsonObj.getString("name");

                    nowPlaying = Html.fromHtml(name).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugLog.log(e.getMessage());
                    nowPlaying = "";
                }

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Uses the same ": -" fix as the Вера branch and reads StreamTitle from the first array
        // element.
        if (station.name.equalsIgnoreCase("Ancient Faith Talk") || station.name.equalsIgnoreCase("Ancient Faith Music")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read data from server
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String htmlData = "";
                while ((line = readFile.readLine()) != null)
                    htmlData += line + "\n";

                readFile.close();

                try {
                    htmlData = htmlData.replaceAll(": -", ": \"-\"");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // read JSON
                try {
                    JSONObject jObject = new JSONArray(htmlData).getJSONObject(0);

                    String title = "";
                    if (jObject.has("StreamTitle"))
                        title = jObject.getString("StreamTitle");

                    nowPlaying = Html.fromHtml(title).toString();
                    if (nowPlaying.equals("-"))
                        nowPlaying = "";

                    if (thread != null && thread.isAlive()) {
                        Message m = handler.obtainMessage(1);
                        handler.sendMessage(m);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugLog.log(e.getMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // For these stations the whole response body is the title; only a 200 response is read,
        // and the connection is closed in finally.
        if (station.name.equalsIgnoreCase("Orthodox heaven") || station.name.equalsIgnoreCase("EndoksosFM Radio")
                || station.name.equalsIgnoreCase("Беседа")
                || station.name.equalsIgnoreCase("The Rudder") || station.name.equalsIgnoreCase("The Anchor")
                || station.name.equalsIgnoreCase("Благовести")
                || station.name.equalsIgnoreCase("Глас духовна музика")
                || station.name.equalsIgnoreCase("Un radio pentru cei mici")
                || station.name.equalsIgnoreCase("Берег - песни")
                || station.name.equalsIgnoreCase("Берег - повествования")
                || station.name.equalsIgnoreCase("Берег - Евангелие")) {
            try {
                URL obj = new URL(station.website);
                HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // success
                    try {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader readFile = new BufferedReader(new InputStreamReader(inputStream));

                        String line;
                        String answer = "";
                        while ((line = readFile.readLine()) != null)
                            answer += line + "\n";

                        readFile.close();

                        // The whole body is the title: HTML is turned into text, then passed twice
                        // through HtmlEscape.unescapeHtml.
                        nowPlaying = HtmlEscape.unescapeHtml(HtmlEscape.unescapeHtml(Html.fromHtml(answer).toString()));

                        // Message 1 is sent even when the body turns out empty; the handler then
                        // rejects it as invalid.
                        if (thread != null && thread.isAlive()) {
                            Message m = handler.obtainMessage(1);
                            handler.sendMessage(m);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        connection.disconnect();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // && binds tighter than ||, so the language check applies only to "Логос"; every other
        // name matches whatever its language.
        if (station.name.equalsIgnoreCase("Логос") && station.language.compareTo("sr") == 0
                || station.name.equalsIgnoreCase("Манастир Подмаине")
                || station.name.equalsIgnoreCase("Ortodoxia tinerilor") || station.name.equalsIgnoreCase("Deisis")
                || station.name.equalsIgnoreCase("Πεμπτουσία")
                || station.name.equalsIgnoreCase("Земља живих")) {
            try {
                URL obj = new URL(station.website);
                HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // success
                    try {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader readFile = new BufferedReader(new InputStreamReader(inputStream));

                        String line;
                        String answer = "";
                        while ((line = readFile.readLine()) != null)
                            answer += line + "\n";

                        readFile.close();

                        // body holds comma separated fields, the title starts at the seventh one
                        String[] fields = answer.substring(answer.indexOf("<body>") + 6, answer.indexOf("</body")).split(",");

                        // The text between "<body>" and "</body" (6 is the length of "<body>") is
                        // split on commas; if either tag is missing, substring throws and the
                        // outer catch leaves nowPlaying unchanged.
                        String now;
                        // split always returns at least one element, so this test always passes;
                        // with fewer than seven fields the loop does not run and now stays "".
                        if (fields.length > 0) {
                            now = "";
                            // Fields from index 6 on are joined again with ", ", so commas inside
                            // the title come back; for "a,b,c,d,e,f,Artist,Song" the result is
                            // "Artist, Song".
                            for (int i = 6; i < fields.length; i++) {
                                try {
                                    now = now + fields[i] + ", ";
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Removes the trailing ", " that the loop adds after the last field.
                            if (now.length() >= 2)
                                now = now.substring(0, now.length() - 2);
                        }
                        else
                            now = "";

                        // Newlines are removed after Html.fromHtml, since the last field keeps the
                        // "\n" added while reading.
                        nowPlaying = Html.fromHtml(now).toString().replace("\n", "");

                        if (thread != null && thread.isAlive()) {
                            Message m = handler.obtainMessage(1);
                            handler.sendMessage(m);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Takes the text after the last "Live: </strong>" up to the next </div>; 15 is the length
        // of that marker.
        if (station.name.equalsIgnoreCase("Journal Spiritual")) {
            try {
                URL obj = new URL(station.website);
                HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // success
                    try {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader readFile = new BufferedReader(new InputStreamReader(inputStream));

                        String line;
                        String answer = "";
                        while ((line = readFile.readLine()) != null)
                            answer += line + "\n";

                        readFile.close();

                        int now0 = answer.lastIndexOf("Live: </strong>");
                        int now1 = answer.indexOf("</div>", now0);

                        try {
                            answer = answer.substring(now0 + 15, now1);
                            answer = answer.replaceAll("<.*?>", "");
                        }
                        catch (Exception e) {
                            // Without the marker or its closing div nothing is shown.
                            answer = "";
                            e.printStackTrace();
                        }

                        nowPlaying = answer;

                        if (thread != null && thread.isAlive()) {
                            Message m = handler.obtainMessage(1);
                            handler.sendMessage(m);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The title is the HTML-decoded string at xml.live; a missing key throws JSONException,
        // and nowPlaying stays unchanged with no message sent.
        if (station.name.equalsIgnoreCase("Putna")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read JSON
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String str = "";
                while ((line = readFile.readLine()) != null)
                    str += line + "\n";

                readFile.close();

                try {
                    JSONObject jsonObj = new JSONObject(str);
                    nowPlaying = Html.fromHtml(jsonObj.getJSONObject("xml").getString("live")).toString();

                    if (thread != null && thread.isAlive()) {
                        Message m = handler.obtainMessage(1);
                        handler.sendMessage(m);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugLog.log(e.getMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Searches for the first Current Song: label and its streamdata cell, as in the other
        // streamdata branches but with no mount anchor.
        if (station.name.equalsIgnoreCase("Logos (Moldova)")) {
            URL data;

            try {
                data = new URL(station.website);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }

            // read
            try {
                BufferedReader readFile = new BufferedReader(new InputStreamReader(data.openStream()));

                String line = "";
                String raw = "";
                while ((line = readFile.readLine()) != null)
                    raw += line + "\n";

                readFile.close();

                // page is served as Windows-1251 but read as Windows-1252
                byte b[] = raw.getBytes("Windows-1252");
                // Turns the text back into bytes with Windows-1252 and decodes them as
                // Windows-1251, so that the Cyrillic letters of the page come out right.
                String html = new String(b, "Windows-1251");

                int now0 = html.indexOf("Current Song:");
                now0 = html.indexOf("<td class=\"streamdata\">", now0);
                int now1 = html.indexOf("</td>", now0);

                String now = "";
                try {
                    now = html.substring(now0 + 23, now1).replaceAll("<.*?>","").replace("---", ". ");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                nowPlaying = now;

                if (thread != null && thread.isAlive()) {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The last branch to assign wins; when none did, this is the value kept from earlier polls
        // or the "" set by start().
        return nowPlaying;
    }

    /**
     * Can be called more than once; when already stopped, only the hide broadcast in MainActivity
     * mode repeats.
     */
    public void stop() {
        stopped = true;

        // Hides the widget text as soon as polling ends, so a stale title is not left showing.
        if (activityName.equalsIgnoreCase("MainActivity"))
        	sendWidgetState(View.INVISIBLE);

        if (handler != null) {
            // Removes both pending work items, the queued title update and the next scheduled
            // poll, before the thread is quit.
            handler.removeMessages(1);
            handler.removeCallbacks(refreshTask);
        }

        if (thread != null) {
            thread.quit();
        }

        // Clearing both fields makes fetch(true) return early and keeps refreshTask from reposting
        // if it is already running on the old thread.
        thread = null;
        handler = null;
    }

    /**
     * Restarts polling for the current station with a fresh thread and an empty nowPlaying; in
     * MainActivity mode this does nothing until start() has been called once.
     */
    public void refresh() {
        if (station != null)
            start(station);
    }

    public void start(Station station) {
        // Stopping first means each fetcher has at most one poll thread, even when start() is
        // called again for another station.
        stop();

        DebugLog.log("getNowPlaying:  " + station.name);

        this.station = station;
        nowPlaying = "";

        // The early return happens after stop(), so polling stays off and stopped stays true for
        // an unknown station with no website.
        if (Arrays.asList(knownStations).contains(this.station.name) == false) {
            if (this.station.website == null || this.station.website.isEmpty())
                return;
        }

        stopped = false;

        // onLooperPrepared runs on the new thread before its loop starts, so the handler is bound
        // to this thread's looper, and both refreshTask and handleMessage run there.
        thread = new HandlerThread("NowPlaying") {
            @Override
            protected void onLooperPrepared() {

                super.onLooperPrepared();

                try {
                    handler = new Handler(getLooper()) {
                        @Override
                        public void handleMessage(Message m) {
                            // Message 1 is the only one handled; fetch sends it after each branch
                            // that assigns nowPlaying.
                            if (m.what == 1) {
                                if (activityName.equalsIgnoreCase("MainActivity")) {
                                    DebugLog.log("Message m = " + nowPlaying);

                                    try {
                                        // remove garbage from now playing
                                        nowPlaying = cleanTitle(nowPlaying);

                                        // Valid text is stored, broadcast and made visible;
                                        // invalid text is cleared and the widget is hidden.
                                        // station.nowPlaying is then written again after the
                                        // branch in both cases.
                                        if (isValidTrack(nowPlaying)) {
                                            // The receivers (the notification) read the model, so it is updated first.
                                            station.nowPlaying = nowPlaying;
                                            PlayerBroadcaster.sendNowPlaying(context, nowPlaying);
                                            DebugLog.log("Now: " + nowPlaying);
                                            sendWidgetState(View.VISIBLE);
                                        } else {
                                            nowPlaying = "";
                                            sendWidgetState(View.INVISIBLE);
                                        }

                                        // update model
                                        station.nowPlaying = nowPlaying;
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // List mode does the cleanup and model update on the UI thread,
                                // then redraws the list; the station's nowPlaying is set even when
                                // the text fails isValidTrack, and only the log depends on that
                                // check.
                                if (activityName.equalsIgnoreCase("ListActivity")) {
                                    listActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // remove garbage from now playing
                                                nowPlaying = cleanTitle(nowPlaying);

                                                // Unlike main mode, invalid text is not cleared
                                                // here; it is only left out of the log.
                                                if (isValidTrack(nowPlaying))
                                                    DebugLog.log(station.name + ": " + nowPlaying);

                                                // update model
                                                station.nowPlaying = nowPlaying;
                                                // update view
                                                if (listActivity.adapter != null)
                                                    listActivity.adapter.notifyDataSetChanged();
                                                }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    };

                    try {
                        // The first fetch runs at once, without the base delay; later ones follow
                        // the delays set in refreshTask.
                        handler.post(refreshTask);
                    } catch (IllegalThreadStateException e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception e) {
                }
            }
        };

        // Polling does not compete with playback or UI threads.
        thread.setPriority(Thread.MIN_PRIORITY);
        // Only here does the thread start, so onLooperPrepared, and with it the handler and the
        // first poll, always come after every field set above.
        thread.start();
    }

    /**
     * Treats null, "" and whitespace-only text as empty, so "  " gives false.
     */
    public boolean isNotEmpty(String value ) {
        return value != null && !"".equals(value.trim());
    }
    
	/**
	 * Only INVISIBLE acts; it sends the "#HIDE" marker as the now-playing text. Other values, such
	 * as VISIBLE, do nothing. context must be set, which holds only in MainActivity mode.
	 */
	public void sendWidgetState(int visibility) {
        switch (visibility) {
            case View.INVISIBLE: PlayerBroadcaster.sendNowPlaying(context, "#HIDE"); break;
        }
	}

}

/*
 * Builds the main screen from stored preferences, loads stations, notes and the blog, then starts
 * and binds the MyPlayer service. Once bound, the service gets its start station, and the screen
 * mirrors the player's state through four local broadcasts. Stations are loaded before binding
 * because onServiceConnected chooses the start index from that list. The static fields are shared
 * with other screens, and player.currentIndex indexes into stations, so every reload or reorder
 * must remap it, as reloadStations and onActivityResult do. A newer catalogue arrives through
 * setNetworkEnabled and is reloaded on the UI thread.
 */
package ru.garbedor.andrey;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The start screen. It binds the player service, loads the station catalogue, the user's own
 * stations, favourites, notes and blog, and holds the data that the other screens read.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Result codes for the two screens whose results onActivityResult reads. The other screens are
     * started with 0, and their results are ignored.
     */
    static final int REQUEST_LIST = 1, REQUEST_MYRADIO = 2;

    /**
     * Where setNetworkEnabled downloads the catalogue from.
     */
    private String streamsUrl = "https://updates.example/streams.json";

    /**
     * Replaced as a whole by each loadStations call; sortStations may then reorder it in place.
     */
    static List<Station> stations = new ArrayList<>();
    /**
     * Refreshed from the player on binding, in onStart and before each play.
     */
    static String connectionType = "none";
    /**
     * Null until the first blog snapshot arrives, then ordered newest first.
     */
    static BlogEntry[] blogEntries;
    static long lastBlogEntryViewed;
    static List<String> notes = new ArrayList<>();
    /**
     * Only the default for a missing notes preference; addNote does not keep it in step with
     * notes.
     */
    static String notesJson = "[]";

    /**
     * The purchase check behind the paid options. There is no purchase flow, so it stays unpaid.
     */
    static boolean fullAccess = false;

    /**
     * Set in onCreate and passed on by the static setLocale, so it is null until a MainActivity
     * has been created.
     */
    private static Context appContext;

    SharedPreferences preferences;
    MyPlayer player;
    private AudioManager audioManager;
    private TextView stationName, nowPlaying;
    private Button playButton, blogButton;
    private SeekBar volumeBar;
    private ListenerRegistration blogListener;
    /**
     * The sleep timer outlives the screen that set it: it stops the player service last bound.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on each connection and not cleared by this class, so the sleep task still reaches the
     * service after the screen that bound it is gone.
     */
    private static MyPlayer boundPlayer;
    private static final Runnable sleepTask = new Runnable() {
        @Override
        public void run() {
            // releasePlayers gets "asleep", a state that onActivityResult keeps when a new station
            // is chosen.
            if (boundPlayer != null) boundPlayer.releasePlayers("asleep");
        }
    };

    static boolean hasFullAccess() {
        return fullAccess;
    }

    static int indexOfStation(Station station) {
        return stations.indexOf(station);
    }

    static void setLocale(String language) {
        LocaleHelper.setLocale(appContext, language);
    }

    /**
     * Puts "http://" in front of an address typed without a scheme, so that it can be played.
     */
    static String fixStreamUrl(String url) {
        String trimmed = url.trim();
        if (trimmed.length() > 0 && !trimmed.contains("://")) return "http://" + trimmed;
        return url;
    }

    static void removeNote(String text) {
        notes.remove(text);
    }

    /**
     * The newest blog entry's date, 0 when there is none.
     */
    static long updateLatestBlogEntryDate() {
        long latest = 0;
        // Example: dates 5, 9 and 7 give 9. Null entries are skipped, and the method only
        // computes, storing nothing.
        if (blogEntries != null)
            for (BlogEntry entry : blogEntries)
                if (entry != null && entry.date > latest) latest = entry.date;
        return latest;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on MyPlayer being bound in this process and returning its
            // LocalBinder.
            player = ((MyPlayer.LocalBinder) service).getService();
            boundPlayer = player;
            connectionType = player.getNetworkType();
            // Only a player whose playerType is still null gets a start station, a player kind and
            // the optional paid autoplay. Otherwise its station and playback are left as they are
            // and only shown.
            if (player.playerType == null) {
                player.currentIndex = startIndex();
                player.initPlayer(preferences.getString("player", SettingsActivity.defaultPlayer));
                if (hasFullAccess() && preferences.getBoolean("autoplay_on_start", SettingsActivity.defaultAutoplayOnStart))
                    player.play2();
            }
            showStation();
            showPlayerState(player.getPlayerState());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost, not on unbindService. The button
            // handlers check for a null player.
            player = null;
        }
    };

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four actions added to the filter in onCreate are delivered here.
            switch (intent.getAction()) {
                case "ru.radiomall.playerStateChange":
                    showPlayerState(intent.getStringExtra("playerStateId"));
                    break;
                case "ru.radiomall.playerSourceChange":
                    stationName.setText(intent.getStringExtra("playerSourceStation"));
                    break;
                case "ru.radiomall.NowPlayingLoaded":
                    String text = intent.getStringExtra("playerNowPlaying");
                    // "#HIDE", in any letter case, clears and hides the line, which also makes
                    // addNote refuse to save it.
                    nowPlaying.setText("#HIDE".equalsIgnoreCase(text) ? "" : text);
                    nowPlaying.setVisibility("#HIDE".equalsIgnoreCase(text) ? View.GONE : View.VISIBLE);
                    break;
                case "ru.radiomall.VolumeChanged":
                    // The seek bar takes the stream's current volume from AudioManager, which
                    // keeps it in step with changes made elsewhere.
                    volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = getSharedPreferences("SettingsActivity", MODE_PRIVATE);
        Integer autorotate = preferences.getInt("autorotate", SettingsActivity.defaultAutorotate);
        // Orientation is requested before super.onCreate. Any other autorotate value requests
        // nothing here.
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_SENSOR) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        stationName = (TextView) findViewById(R.id.stationName);
        nowPlaying = (TextView) findViewById(R.id.nowPlaying);
        playButton = (Button) findViewById(R.id.playButton);
        blogButton = (Button) findViewById(R.id.blogButton);

        // A static switch on Station, set for the whole process from this screen's preference.
        Station.fallbackEnabled = preferences.getBoolean("use_low_bitrate_on_mobile_inet", SettingsActivity.defaultLowBitrate);
        lastBlogEntryViewed = preferences.getLong("last_blog_entry_date_viewed", 0);
        // Stations must be loaded here, before bindService below, because the connection callback
        // chooses the start station from them.
        loadStations();
        loadNotes();
        loadBlog();

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps made before the service has connected are ignored.
                if (player == null) return;
                if (player.isPlaying()) player.pausePlayback();
                else play();
            }
        });
        findViewById(R.id.listButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ListActivity.class);
                // -1 is sent while no player is bound.
                intent.putExtra("selected_station_index", player != null ? player.currentIndex : -1);
                startActivityForResult(intent, REQUEST_LIST);
            }
        });
        findViewById(R.id.noteButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addNote();
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!hasFullAccess()) {
                    Toast.makeText(MainActivity.this, R.string.listview_paid, Toast.LENGTH_SHORT).show();
                    return;
                }
                int minutes = preferences.getInt("time_to_sleep", SleepBar.defaultValue);
                // Removing first makes a second press restart the timer rather than add another
                // one. Example: 30 minutes posts the task 1,800,000 ms ahead, on a static
                // main-looper handler that outlives this screen.
                handler.removeCallbacks(sleepTask);
                handler.postDelayed(sleepTask, minutes * 60000L);
                Toast.makeText(MainActivity.this, getString(R.string.sleep_set, minutes), Toast.LENGTH_SHORT).show();
            }
        });
        // Request code 0 matches neither constant, so these results are ignored. MyRadio is the
        // exception, because its edits trigger a station reload.
        opens(R.id.settingsButton, SettingsActivity.class, 0);
        opens(R.id.blogButton, BlogActivity.class, 0);
        opens(R.id.notesButton, NotesActivity.class, 0);
        opens(R.id.myRadioButton, MyRadioActivity.class, REQUEST_MYRADIO);
        opens(R.id.iconsButton, IconsActivity.class, 0);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ru.radiomall.playerStateChange", "ru.radiomall.playerSourceChange",
                "ru.radiomall.NowPlayingLoaded", "ru.radiomall.VolumeChanged"})
            filter.addAction(action);
        // Local broadcasts stay inside the app. The receiver is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);

        Intent service = new Intent(this, MyPlayer.class);
        // Starting the service as well as binding it keeps it running after unbindService, which
        // lets playback continue once this screen is destroyed.
        startService(service);
        bindService(service, connection, Context.BIND_AUTO_CREATE);

        // No reference to the updater is kept.
        new StreamsUpdater(this);
    }

    private void opens(int buttonId, final Class<?> screen, final int requestCode) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, screen), requestCode);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) connectionType = player.getNetworkType();
        // Both seek bars exist in the layout, and the preference picks which one is shown and
        // wired. This happens on every start, so a changed setting applies on return from
        // settings.
        boolean vertical = preferences.getString("volume_bar_orientation", SettingsActivity.defaultVolumeBarOrientation).equalsIgnoreCase("vertical");
        findViewById(R.id.volumeBarHorizontal).setVisibility(vertical ? View.GONE : View.VISIBLE);
        findViewById(R.id.volumeBarVertical).setVisibility(vertical ? View.VISIBLE : View.GONE);
        volumeBar = (SeekBar) findViewById(vertical ? R.id.volumeBarVertical : R.id.volumeBarHorizontal);
        // The bar's range is the stream's own volume steps, so progress is the volume index
        // itself.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume, so setProgress calls from the receiver do not
                // write back.
                if (fromUser) setVolume(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Rechecked on each start, so a lastBlogEntryViewed changed by another screen updates the
        // label.
        blogButton.setText(updateLatestBlogEntryDate() > lastBlogEntryViewed ? R.string.blog_new : R.string.blog);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        // blogListener is set in onCreate by loadBlog.
        blogListener.remove();
        if (player != null) {
            unbindService(connection);
            // The service is shut down only when nothing is playing or starting. Otherwise, being
            // a started service, it keeps playing without this screen.
            if (!player.isPlaying() && !isPlaying(player.getPlayerState())) player.shutdown();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloaded whatever the result code, since the user's stations may have changed.
        if (requestCode == REQUEST_MYRADIO) reloadStations();
        // data is null when the list screen sets no result intent.
        if (requestCode == REQUEST_LIST && data != null && data.hasExtra("selected_index") && player != null) {
            int index = data.getIntExtra("selected_index", -1);
            if (index < 0) return;
            Station chosen = stations.get(index);
            if (hasFullAccess() && preferences.getBoolean("reorder_by_usage", SettingsActivity.defaultReorderByUsage)) {
                String key = "usage_counter_" + chosen.name;
                // With paid reorder_by_usage, the station's counter goes up, the list is resorted
                // and the index is recomputed. Example: a station at index 5 whose counter rises
                // past all the others moves to index 0, and 0 is what the player gets.
                preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).commit();
                sortStations();
                index = indexOfStation(chosen);
            }
            player.currentIndex = index;
            // A player put to sleep by the timer keeps its "asleep" state. Any other state is
            // reset to idle before playing.
            if (!"asleep".equals(player.getPlayerState())) player.playerState.setState("idle");
            play();
        }
    }

    private void play() {
        connectionType = player.getNetworkType();
        player.play2();
    }

    /**
     * A station that is starting counts as playing.
     */
    private static boolean isPlaying(String state) {
        return "play".equals(state) || "buffering".equals(state) || "preparing".equals(state);
    }

    private void showPlayerState(String state) {
        playButton.setText(isPlaying(state) ? R.string.pause : R.string.play);
    }

    /**
     * The player's station, null while there is no player or its index lists none.
     */
    private Station currentStation() {
        // Bounds are checked because the index can outlive a list that has since become shorter.
        return player != null && player.currentIndex >= 0 && player.currentIndex < stations.size()
                ? stations.get(player.currentIndex) : null;
    }

    private void showStation() {
        Station station = currentStation();
        if (station != null) stationName.setText(station.name);
    }

    /**
     * Sets the music volume and, with remember_volume, keeps it for the current station: in
     * position with a wired headset, in rank without, as MyPlayer.restoreVolume reads them.
     */
    private void setVolume(int volume) {
        // Flag 0 changes the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        Station station = currentStation();
        if (station == null || !hasFullAccess()
                || !preferences.getBoolean("remember_volume", SettingsActivity.defaultRememberVolume))
            return;
        boolean headset = audioManager.isWiredHeadsetOn();
        if (headset) station.position = volume;
        else station.rank = volume;
        // Example: station "Jazz" is stored under volume_headset_Jazz with a headset and under
        // volume_Jazz without one. loadStations reads both keys back.
        preferences.edit().putInt((headset ? "volume_headset_" : "volume_") + station.name, volume).apply();
    }

    /**
     * The station to start on: with remember_last (paid) the one the player saved, else the first.
     */
    private int startIndex() {
        if (!hasFullAccess() || !preferences.getBoolean("remember_last", SettingsActivity.defaultRememberLast)) return 0;
        String title = preferences.getString("last_station_title", null);
        // The saved title is tried first, so the choice survives a reordered catalogue. The saved
        // index is the fallback, and an index outside the current list gives 0.
        if (title != null)
            for (int i = 0; i < stations.size(); i++)
                if (stations.get(i).matchesName(title)) return i;
        int index = preferences.getInt("last_station_index", 0);
        return index >= 0 && index < stations.size() ? index : 0;
    }

    /**
     * Called by StreamsUpdater when the server holds a newer catalogue: it is downloaded, kept in
     * the preferences, and the stations are reloaded from it. A failed download or an unreadable
     * catalogue throws to StreamsUpdater, which then keeps its old timestamp.
     */
    void setNetworkEnabled(boolean enabled) throws java.io.IOException, JSONException {
        if (!enabled) return;
        InputStream in = new URL(streamsUrl).openStream();
        String json = readAll(in);
        // Parsed only as a check: an invalid catalogue throws here, before anything is saved.
        new JSONArray(json);
        // commit completes the write before the UI thread reloads from this preference.
        preferences.edit().putString("streams_json", json).commit();
        // reloadStations touches views and the player, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                reloadStations();
            }
        });
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read reports the end with -1. The bytes are decoded as UTF-8 only once all
        // of them are in.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Reloads the stations, keeping the player on its station while that is still listed.
     */
    private void reloadStations() {
        Station current = currentStation();
        loadStations();
        // A station that is no longer listed sends the player to index 0. With no current station,
        // the index is left alone.
        if (current != null) player.currentIndex = Math.max(0, indexOfStation(current));
        showStation();
    }

    /**
     * The catalogue (the downloaded copy, else the bundled file), then the user's own stations,
     * with their favourites, kept volumes and order.
     */
    void loadStations() {
        List<Station> list = new ArrayList<>();
        try {
            String json = preferences.getString("streams_json", null);
            // The downloaded catalogue wins over the bundled asset whenever one has been saved.
            if (json == null) json = readAll(getAssets().open("stations.json"));
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                JSONArray s = o.getJSONArray("streams");
                StreamUrl[] streams = new StreamUrl[s.length()];
                for (int j = 0; j < s.length(); j++) {
                    JSONObject stream = s.getJSONObject(j);
                    // A missing bitrate becomes null, and so does a missing codec.
                    streams[j] = new StreamUrl(stream.getString("url"),
                            stream.has("bitrate") ? stream.getInt("bitrate") : null, stream.optString("codec", null));
                }
                JSONArray a = o.optJSONArray("aliases");
                String[] aliases = new String[a == null ? 0 : a.length()];
                for (int j = 0; j < aliases.length; j++) aliases[j] = a.getString(j);
                Station station = new Station(o.getString("language"), o.getString("name"), streams,
                        o.optString("image_url"), o.optString("website"), aliases);
                station.subtitle = o.optString("subtitle");
                station.description = o.optString("description");
                list.add(station);
            }
        } catch (Exception e) {
            // Any parse failure ends the catalogue early. Stations already parsed are kept, and
            // the user's stations are still added.
            e.printStackTrace();
        }
        // Sorted by name before the user's stations are added, so those stay last, in their saved
        // order.
        Collections.sort(list, new StationManager.NameComparator());

        try {
            JSONArray radios = new JSONArray(preferences.getString("myRadios", MyRadioActivity.defaultRadios));
            for (int i = 0; i < radios.length(); i++) {
                JSONObject radio = radios.getJSONObject(i);
                String url = radio.optString("url").trim();
                // Entries with a blank url are skipped. Every user station gets the language
                // myradio and one stream without bitrate or codec.
                if (url.length() > 0)
                    list.add(new Station("myradio", radio.optString("title"), new StreamUrl[]{new StreamUrl(url, null, null)}));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<String> favorites = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString("favorite_stations", "[]"));
            for (int i = 0; i < array.length(); i++) favorites.add(array.getJSONObject(i).optString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (Station station : list) {
            // Favourites and saved volumes are matched by name, so stations that share a name also
            // share them.
            station.favorite = favorites.contains(station.name);
            station.position = preferences.getInt("volume_headset_" + station.name, 0);
            station.rank = preferences.getInt("volume_" + station.name, 0);
        }
        // Assigned before sorting because sortStations works on the static list in place.
        stations = list;
        sortStations();
    }

    /**
     * With reorder_by_usage (paid) the most chosen stations come first.
     */
    private void sortStations() {
        // priority is refreshed from the usage counters every time, before the sort.
        if (!hasFullAccess() || !preferences.getBoolean("reorder_by_usage", SettingsActivity.defaultReorderByUsage)) return;
        for (Station station : stations) station.priority = preferences.getInt("usage_counter_" + station.name, 0);
        Collections.sort(stations, new StationManager.RankComparator());
    }

    private void loadNotes() {
        notes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString("notes", notesJson));
            // A malformed entry ends the loading, but the notes read before it are kept.
            for (int i = 0; i < array.length(); i++) notes.add(array.getJSONObject(i).getString("note"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds "station: now playing" to the notes, saved as NotesActivity saves them.
     */
    private void addNote() {
        String text = nowPlaying.getText().toString();
        if (nowPlaying.getVisibility() != View.VISIBLE || text.length() == 0) {
            Toast.makeText(this, R.string.no_now_playing, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: station "Jazz" playing "Song" adds "Jazz: Song". The whole list is then written
        // back in the [{"note": ...}] shape that loadNotes reads.
        notes.add(stationName.getText() + ": " + text);
        JSONArray array = new JSONArray();
        try {
            for (String note : notes) array.put(new JSONObject().put("note", note));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences.edit().putString("notes", array.toString()).apply();
        Toast.makeText(this, R.string.note_added, Toast.LENGTH_SHORT).show();
    }

    private void loadBlog() {
        // The snapshot listener fires with the current documents and again on every change. It is
        // removed in onDestroy.
        blogListener = FirebaseFirestore.getInstance().collection("blog").addSnapshotListener(
                new com.google.firebase.firestore.EventListener<com.google.firebase.firestore.QuerySnapshot>() {
                    @Override
                    public void onEvent(com.google.firebase.firestore.QuerySnapshot snapshots,
                                        com.google.firebase.firestore.FirebaseFirestoreException e) {
                        // On an error, the previous entries stay.
                        if (e != null) return;
                        List<BlogEntry> entries = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshots) {
                            // A document without a date counts as 0, so it sorts last.
                            Long date = doc.getLong("date");
                            entries.add(new BlogEntry(doc.getString("title"), doc.getString("text"),
                                    doc.getString("link"), date == null ? 0 : date));
                        }
                        Collections.sort(entries, new Comparator<BlogEntry>() {
                            public int compare(BlogEntry left, BlogEntry right) {
                                // Comparing right before left orders the entries newest first.
                                return Long.compare(right.date, left.date);
                            }
                        });
                        blogEntries = entries.toArray(new BlogEntry[0]);
                        blogButton.setText(updateLatestBlogEntryDate() > lastBlogEntryViewed ? R.string.blog_new : R.string.blog);
                    }
                });
    }
}

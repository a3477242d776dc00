/*
 * Lets the user pick a radio station from lists grouped by language, switched with flag buttons.
 * Before building the list, each station in MainActivity.stations gets its saved usage counter as
 * its priority. StationManager then supplies the station list for the stored or default language.
 * A tapped row is mapped to its index in MainActivity.stations and returned to the caller as the
 * "selected_index" result. The chosen language is saved on pause. When the now-playing option is
 * on, the adapter's updaters are stopped on pause and on each list swap, and restarted on resume.
 */
package ru.garbedor.andrey;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.List;
import java.util.Locale;

public class ListActivity extends AppCompatActivity {

    public ListView stationList;

    public SharedPreferences listPrefs;

    private ImageButton flagRuButton;
    private ImageButton flagSrButton;
    private ImageButton flagRoButton;
    private ImageButton flagElButton;
    private ImageButton flagEnButton;
    private ImageButton flagMyradioButton;

    /**
     * Holds the selected language and provides its station list; the item click handler and
     * onPause both read it.
     */
    private StationManager flagSelector;

    private Station selectedStation;

    //Now playing in stations list option
    private boolean nowPlaying;

    /**
     * Index into MainActivity.stations of the station the caller marks as current, or -1 when the
     * activity was started without extras.
     */
    private int selectedIndex;
    public SharedPreferences settings;
    StationListAdapter adapter;

    /**
     * Shows a one-button dialog. The OK handler is empty because AlertDialog buttons dismiss the
     * dialog by themselves.
     */
    void showMessage(int resourceId) {
        String message = getResources().getString(resourceId);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {

            }
        });
        dialog.show();
    }

    /**
     * Stops the current adapter's now-playing updates. It does nothing when the option is off or
     * no adapter exists yet.
     */
    void refreshAdapter() {
        if ((nowPlaying) && (adapter != null)) {
            adapter.stopUpdatingNowPlaying();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        try {
            // A missing extras bundle throws here and gives -1. A bundle without the key gives 0,
            // because Bundle.getInt defaults to 0.
            selectedIndex = extras.getInt("selected_station_index");
        } catch (NullPointerException e) {
            selectedIndex = -1;
        }

        //Settings
        settings = getSharedPreferences("SettingsActivity", MODE_PRIVATE);
        Integer autorotate = settings.getInt("autorotate", SettingsActivity.defaultAutorotate);
        nowPlaying = settings.getBoolean("now_playing_in_stations_list", SettingsActivity.defaultNowPlayingInStations);

        // Only the unspecified and portrait values change the orientation. The request is made
        // before super.onCreate.
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);

        //Display up
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        setTitle(getResources().getString(R.string.select_radio));

        if (MainActivity.stations != null) {
            final int len = MainActivity.stations.size();
            for (int i = 0; i < len; i++) {
                Station station = MainActivity.stations.get(i);
                // Every station's priority is refreshed from its "usage_counter_<name>"
                // preference, defaulting to 0, so the lists built below see the saved counts.
                station.priority = settings.getInt("usage_counter_" + station.name, 0);
            }
        }

        listPrefs = getSharedPreferences("ListActivity", MODE_PRIVATE);
        // The last tab is stored in the separate "ListActivity" preferences; with no stored value,
        // the default comes from LocaleHelper.
        String defaultFlag = listPrefs.getString("flag", LocaleHelper.getDefaultLanguage(getApplicationContext()));
        flagSelector = new StationManager(defaultFlag);
        DebugLog.log("ListActivity creating");

        flagRuButton = (ImageButton) findViewById(R.id.flag_ru);
        flagSrButton = (ImageButton) findViewById(R.id.flag_sr);
        flagRoButton = (ImageButton) findViewById(R.id.flag_ro);
        flagElButton = (ImageButton) findViewById(R.id.flag_el);
        flagEnButton = (ImageButton) findViewById(R.id.flag_en);
        flagMyradioButton = (ImageButton) findViewById(R.id.flag_myradio);

        if (flagSelector == null) {
            flagSelector = new StationManager(LocaleHelper.getDefaultLanguage(this));
        }
        flagSelector.setLanguageButtons(flagRuButton, flagSrButton,
                flagRoButton, flagElButton, flagEnButton, flagMyradioButton);
        stationList = findViewById(R.id.listView);

        List<Station> stations = flagSelector.getStations();
        // With no stations in the chosen tab, the activity returns RESULT_OK with the launching
        // intent unchanged and closes. The listeners below are still attached to the finishing
        // activity.
        if (stations.size() > 0) {
            showStations(stations);
        } else {
            Intent intent = getIntent();
            // When this activity is embedded in a parent activity, the result must be set on the
            // parent for the caller to receive it.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }

        flagRuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each flag shows that language's stations and also changes MainActivity's locale.
                // The "myradio" flag uses the device language instead.
                showStations(flagSelector.getStations("ru"));
                MainActivity.setLocale("ru");
            }
        });

        flagSrButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStations(flagSelector.getStations("sr"));
                MainActivity.setLocale("sr");
            }
        });

        flagRoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStations(flagSelector.getStations("ro"));
                MainActivity.setLocale("ro");
            }
        });

        flagElButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStations(flagSelector.getStations("el"));
                MainActivity.setLocale("el");
            }
        });

        flagEnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStations(flagSelector.getStations("en"));
                MainActivity.setLocale("en");
            }
        });

        flagMyradioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStations(flagSelector.getStations("myradio"));
                MainActivity.setLocale(Locale.getDefault().getLanguage());
            }
        });


        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Without full access, rows on the "myradio" tab show a message and return
                // nothing.
                if (!MainActivity.hasFullAccess()) {
                    if (flagSelector.getSelectedLanguage() == "myradio") {
                        showMessage(R.string.listview_paid);
                        return;
                    }
                }

                // The position is used as an index into flagSelector.getStations(), so that list
                // must be in the same order as the adapter's list.
                selectedStation = flagSelector.getStations().get(position);

                // The caller receives the index in the shared MainActivity.stations list, not the
                // row position in this tab.
                int index = MainActivity.indexOfStation(selectedStation);

                Intent intent = getIntent();
                intent.putExtra("selected_index", index);
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    getParent().setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });

        //Scroll to currently playing station

        if (selectedIndex >= 0 && selectedIndex < MainActivity.stations.size()) {
            // Scrolls so the current station sits about three rows below the top of its tab.
            stationList.setSelection(stations.indexOf(MainActivity.stations.get(selectedIndex)) - 3);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.log("ListActivity onDestroy");
    }

    //Go to main activity on logo click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The selected language is saved on every pause, so onCreate restores the same tab next
        // time.
        SharedPreferences.Editor edit = listPrefs.edit();

        edit.putString("flag", flagSelector.getSelectedLanguage());

        // apply writes asynchronously and is used from Gingerbread on; older platforms fall back
        // to the synchronous commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        } else {
            edit.commit();
        }
        // Now-playing updates stop whenever the activity leaves the foreground, until onResume.
        refreshAdapter();
        DebugLog.log("ListActivity onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Now-playing updates stopped by onPause start again.
        if ((nowPlaying) && (adapter != null))
            for (NowPlayingFetcher updater : adapter.nowPlayingUpdaters)
                if (updater.stopped) updater.refresh();
    }

    /**
     * Nothing is shown if called before the list view is found. The old adapter's updates are
     * stopped before it is replaced so they do not keep running in the background.
     */
    private void showStations(List<Station> stations) {
        if (stationList != null) {
            refreshAdapter();
            adapter = new StationListAdapter(this,
                    android.R.layout.simple_list_item_1,
                    android.R.id.text1, stations, flagSelector, selectedIndex, ListActivity.this,
                    nowPlaying);
            stationList.setAdapter(adapter);
        }
    }
}

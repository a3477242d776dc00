/*
 * An ArrayAdapter that renders station rows: the name with a marker for the playing station, a
 * star toggle for favourites and an optional now-playing line. Row data is read by position from
 * stationManager.getStations(), not from the adapter's own list, so both lists must share the same
 * order. When showNowPlaying is set, the constructor starts one NowPlayingFetcher per station, and
 * stopUpdatingNowPlaying stops them. Toggling a star flips the favourite flag on the shared
 * Station object and rewrites the stored favourites from MainActivity.stations.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StationListAdapter extends ArrayAdapter<Station> {
    private Context context;
    ListActivity activity;
    private LayoutInflater inflater;
    StationManager stationManager;
    /**
     * Index of the playing station within MainActivity's station list. getView compares it with
     * indexOfStation to decide where to place the marker.
     */
    private int nowPlayingIndex;
    boolean showNowPlaying;

    static class ViewHolder {
        int position;
        TextView title;
        TextView subtitle;
        ImageView starView;
        LinearLayout nowPlayingRow;

        ViewHolder(int position) {
        }
    }

    /**
     * Holds one fetcher per adapter item. It is created only when showNowPlaying is true and stays
     * null otherwise.
     */
    NowPlayingFetcher[] nowPlayingUpdaters;

    StationListAdapter(final Context context, int resource,
                       int textViewResourceId, List<Station> objects, StationManager stationManager, int nowPlayingIndex, ListActivity activity, boolean activeShowNowPlaying) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.activity= activity;
        this.stationManager = stationManager;
        this.nowPlayingIndex = nowPlayingIndex;
        showNowPlaying = activeShowNowPlaying;

        this.inflater = LayoutInflater.from(this.context);

        // The fetcher count is fixed by getCount() at construction, so items added later get no
        // fetcher.
        if (showNowPlaying == true) {
            this.nowPlayingUpdaters = new NowPlayingFetcher[this.getCount()];
            for (int i = 0; i < this.getCount(); i++) {
                this.nowPlayingUpdaters[i] = new NowPlayingFetcher(objects.get(i), activity);
                this.nowPlayingUpdaters[i].refresh();
            }
        }
    }

    /**
     * Rebuilds the whole favourites set on each call. Every station in MainActivity.stations with
     * favorite set becomes an object holding its name under title, and the resulting array string
     * replaces the favorite_stations preference. For example, two favourites A and B give an array
     * of two objects, A then B. commit writes synchronously.
     */
    private void saveFavorites()
    {
        JSONArray favorites= new JSONArray();
        int size = MainActivity.stations.size();
        for (int i = 0; i < size; i++) {
            Station station = MainActivity.stations.get(i);

            if (station.favorite) {
                JSONObject o= new JSONObject();
                try {
                    o.put("title", station.name);
                    favorites.put(o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        SharedPreferences settings = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= settings.edit();
        editor.putString("favorite_stations", favorites.toString());
        editor.commit();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows reuse the holder stored in the view tag, so the findViewById lookups run
        // once per inflated row.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_activity_row_layout, null);
            holder = new ViewHolder(position);
            holder.title = (TextView)convertView.findViewById(R.id.text1);
            holder.subtitle = (TextView)convertView.findViewById(R.id.text2);
            holder.nowPlayingRow= (LinearLayout)convertView.findViewById(R.id.now_playing_row);

            holder.title.setTextColor(Color.BLACK);
            holder.starView = (ImageView)convertView.findViewById(R.id.star);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.position = position;

        if (this.stationManager.getStations().get(position).favorite == true) {
            holder.starView.setImageResource(R.drawable.star_on);
        } else {
            holder.starView.setImageResource(R.drawable.star_off);
        }

        MainActivity.indexOfStation(this.stationManager.getStations().get(position));
        // A new listener is attached on every bind and captures this call's position, so a
        // recycled star always acts on the row it currently shows.
        holder.starView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DebugLog.log("Star clicked");

                // Without full access, the myradio list shows a message and leaves the favourite
                // unchanged.
                if (!MainActivity.hasFullAccess() && StationListAdapter.this.stationManager.getSelectedLanguage() == "myradio")
                {
                    StationListAdapter.this.activity.showMessage(R.string.listview_paid);
                }
                else {
                    ImageView starView = (ImageView) v;

                    // The flag changes on the Station object, which getStations takes from
                    // MainActivity.stations, so saveFavorites sees the new value.
                    if (StationListAdapter.this.stationManager.getStations().get(position).favorite == true) {
                        starView.setImageResource(R.drawable.star_off);
                        StationListAdapter.this.stationManager.getStations().get(position).favorite = false;
                    } else {
                        starView.setImageResource(R.drawable.star_on);
                        StationListAdapter.this.stationManager.getStations().get(position).favorite = true;
                    }

                    saveFavorites();
                }
            }
        });

        String stationIndicator = "";
        // The diamond marker is appended only when this station's index in the global list equals
        // nowPlayingIndex.
        if (MainActivity.indexOfStation(this.stationManager.getStations().get(position)) == this.nowPlayingIndex) {
            stationIndicator = "  \u25c6";
        }

        holder.title.setText(this.stationManager.getStations().get(position).name + stationIndicator);

        String nowPlaying = this.stationManager.getStations().get(position).nowPlaying;
        // The now-playing row is hidden when the feature is off or the station has no text yet.
        if (
            !showNowPlaying ||
            (nowPlaying == null || nowPlaying.length() == 0)
        ) {
            holder.subtitle.setText("");
            holder.nowPlayingRow.setVisibility(LinearLayout.GONE);
        } else {
            holder.subtitle.setText(this.stationManager.getStations().get(position).nowPlaying);
            holder.nowPlayingRow.setVisibility(LinearLayout.VISIBLE);
        }

        return convertView;
    }

    /**
     * Does nothing unless fetchers were created, and skips null slots.
     */
    void stopUpdatingNowPlaying() {
        DebugLog.log("stopUpdatingNowPlaying");

        if (this.showNowPlaying) {
            if (this.nowPlayingUpdaters != null) {
                for (int i = 0; i < this.nowPlayingUpdaters.length; i++) {
                    if (this.nowPlayingUpdaters[i] != null) {
                        this.nowPlayingUpdaters[i].stop();
                    }
                }
            }
        }
    }
}

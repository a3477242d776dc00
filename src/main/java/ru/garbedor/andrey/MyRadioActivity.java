/*
 * Lets the user edit a fixed set of radio stations, each shown as a row in the layout. Each row
 * holds a label, a title field and a URL field. On start the rows are filled from the JSON list
 * saved under "myRadios", or from the built-in default list when nothing is saved. Save writes
 * every row back as a JSON array and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED
 * without writing. Reset refills the rows from the defaults and saves them at once.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRadioActivity extends AppCompatActivity {
    /**
     * Each child is a LinearLayout row: child 0 is the label, child 1 the title EditText, child 2
     * the URL EditText.
     */
    LinearLayout radioContainer;
    Button saveButton, cancelButton, resetButton;
    /**
     * Number of rows in radioContainer, set in onCreate; titles and urls are sized from it.
     */
    Integer radioCount;
    String[] titles;
    String[] urls;
    SharedPreferences prefs;
    // Default station list, used when nothing is saved yet and on reset
    static String defaultRadios = "[{'title': 'Духовная музыка', url: 'http://ic2.101.ru/a38'}, {'title': 'Детское радио', url: 'http://ic6.101.ru:8000/stream/air/aac/64/199'}, {'title': 'Колыбельные', url: 'http://ic4.101.ru:8000/stream/pro/aac/64/95'},  {'title': 'Старое радио детям', url: 'http://195.91.237.50:8000/detskoe128'},  {'title': 'Детская сказка', url: 'https://pub0302.101.ru:8443/stream/pro/aac/64/222?token=STREAM_TOKEN_PLACEHOLDER'}, {'title': 'Сказка за сказкой', url: 'https://pub0302.101.ru:8443/stream/personal/aacp/64/649533'} ]";

    /**
     * Fills rows by position from a JSON array of {title, url} objects. An exception stops filling
     * at that entry and is only printed, so rows already filled keep their new text and the rest
     * keep their old text.
     */
    void loadRadios(String radios){
        try {
            JSONArray jsonArray = new JSONArray(radios);
            for (int i = 0; i < jsonArray.length(); i++) {
                LinearLayout linearLayout = (LinearLayout) radioContainer.getChildAt(i);
                ((EditText) linearLayout.getChildAt(1)).setText(jsonArray.getJSONObject(i).getString("title"));
                ((EditText) linearLayout.getChildAt(2)).setText(jsonArray.getJSONObject(i).getString("url"));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The result goes to the parent activity when this one is embedded, otherwise to this
     * activity.
     */
    View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View v) {
            saveRadios();
            if (getParent() == null) {
                setResult(RESULT_OK);
            } else {
                getParent().setResult(RESULT_OK);
            }
            finish();
        }
    };
    View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (getParent() == null) {
                setResult(RESULT_CANCELED);
            } else {
                getParent().setResult(RESULT_CANCELED);
            }
            finish();
        }
    };
    /**
     * Writes the defaults to preferences straight away, without waiting for Save.
     */
    View.OnClickListener resetListener = new View.OnClickListener() {
        public void onClick(View v) {
            loadRadios(defaultRadios);
            saveRadios();
        }
    };

    /**
     * Reads every row, whether or not it was edited, and stores the list as a JSON array string.
     * Each URL passes through MainActivity.fixStreamUrl before it is trimmed. commit() writes
     * synchronously, so the data is stored before the save listener calls finish().
     */
    void saveRadios(){
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < radioCount; i++) {
            LinearLayout linearLayout = (LinearLayout) radioContainer.getChildAt(i);
            titles[i] = ((EditText) linearLayout.getChildAt(1)).getText().toString();
            urls[i] = ((EditText) linearLayout.getChildAt(2)).getText().toString();
            if (urls[i] != null){
                urls[i] = MainActivity.fixStreamUrl(urls[i]);
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("title", titles[i].trim());
                jsonObject.put("url", urls[i].trim());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The preference and the toast change only when there is at least one row.
        if (jsonArray.length() > 0) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("myRadios", jsonArray.toString());
            ed.commit();
            Toast.makeText(this, getResources().getString(R.string.data_saved), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate so the activity starts in the chosen
        // mode. Only the unspecified and portrait values are acted on; any other stored value
        // leaves the default.
        prefs = this.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        Integer autorotate = prefs.getInt("autorotate", SettingsActivity.defaultAutorotate);
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myradio);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) { e.printStackTrace(); }
        radioContainer = (LinearLayout) findViewById(R.id.Layout1);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(saveListener);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(cancelListener);
        resetButton = (Button) findViewById(R.id.resetButton);
        resetButton.setOnClickListener(resetListener);
        String lang = LocaleHelper.getLanguage(this);
        // Reset is shown only for the ru, uk, be and kk language codes.
        if (!lang.equalsIgnoreCase("ru") && !lang.equalsIgnoreCase("uk") && !lang.equalsIgnoreCase("be") && !lang.equalsIgnoreCase("kk")){
            resetButton.setVisibility(View.GONE);
        }
        radioCount = radioContainer.getChildCount();
        titles = new String[radioCount];
        urls = new String[radioCount];
        // Labels rows from 1, so the first row reads the radio string followed by " 1".
        for (int i = 0; i < radioCount; i++) {
            LinearLayout linearLayout = (LinearLayout) radioContainer.getChildAt(i);
            ((TextView) linearLayout.getChildAt(0)).setText(R.string.radio);
            ((TextView) linearLayout.getChildAt(0)).append(" "+String.valueOf(i+1));
        }
        // loadRadios needs the rows and arrays above, so it runs last.
        String prefRadios = prefs.getString("myRadios", defaultRadios);
        loadRadios(prefRadios);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow goes up to the parent activity instead of finishing with a
        // result.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

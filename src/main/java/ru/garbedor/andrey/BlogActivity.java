/*
 * Shows the blog entries held in the shared MainActivity.blogEntries array as a vertical list of
 * inflated cards. Before building the screen it applies the saved autorotate setting. Each
 * non-null entry becomes one card whose text, title and link views are filled or hidden depending
 * on whether the field is empty. Text can be copied with a long tap, and tapping a link opens it
 * in another app. After the list is built, the newest entry date is recorded as viewed in memory
 * and in the "SettingsActivity" preferences.
 */
package ru.garbedor.andrey;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BlogActivity extends AppCompatActivity {
    SharedPreferences prefs;
    LinearLayout container;

    //Long tap to copy callback

    View.OnLongClickListener copyListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            Toast.makeText(BlogActivity.this, BlogActivity.this.getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
            String text = ((TextView) v).getText().toString();

            // Platforms older than Honeycomb only offer the text-only clipboard class, so the
            // newer ClipData path is taken only from Honeycomb on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
            }

            // Returning false leaves the long click unconsumed.
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Settings
        prefs = getSharedPreferences("SettingsActivity", MODE_PRIVATE);
        Integer autorotate = prefs.getInt("autorotate", SettingsActivity.defaultAutorotate);
        // Only the unspecified and portrait values change the orientation; any other stored value
        // leaves the activity's default in place. This is done before super.onCreate so the
        // request is in effect when the window is created.
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blog);


        // getSupportActionBar returns null when the theme has no action bar, and the
        // NullPointerException is caught so the screen still opens.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        container = (LinearLayout) findViewById(R.id.blog_container);


        // A null array is treated like an empty one, so the screen opens with no cards.
        int size = MainActivity.blogEntries != null ? MainActivity.blogEntries.length : 0;
        if (size > 0) {

            for (int i = 0; i < size; i++) {

                // Null slots are skipped, so a card's position in the container need not match its
                // array index.
                if (MainActivity.blogEntries[i] == null) {
                    continue;
                }

                LinearLayout entry = (LinearLayout) View.inflate(this, R.layout.blog_entry_layout, null);

                //Inflate text
                TextView text_tv = (TextView) entry.findViewById(R.id.text);
                if ((MainActivity.blogEntries[i].text != null) && (MainActivity.blogEntries[i].text.length() > 0)) {
                    text_tv.setText(MainActivity.blogEntries[i].text);
                    text_tv.setTextColor(Color.BLACK);
                    // The copy listener is attached only to non-empty text, so hidden text views
                    // never react to long taps.
                    text_tv.setOnLongClickListener(copyListener);
                } else {
                    text_tv.setVisibility(View.GONE);
                }


                //Inflate title
                TextView title_tv = (TextView) entry.findViewById(R.id.title);
                if ((MainActivity.blogEntries[i].title != null) && (MainActivity.blogEntries[i].title.length() > 0)) {
                    title_tv.setText(MainActivity.blogEntries[i].title);
                } else {
                    title_tv.setVisibility(View.GONE);
                }

                //Inflate link
                TextView link_tv = (TextView) entry.findViewById(R.id.link);
                if ((MainActivity.blogEntries[i].link != null) && (MainActivity.blogEntries[i].link.length() > 0)) {
                    link_tv.setText(MainActivity.blogEntries[i].link);
                    link_tv.setTextColor(Color.BLUE);
                    link_tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

                    // The index is captured instead of the string, so a tap reads the link from
                    // the shared array at that moment rather than the text shown on the card.
                    final int index = i;
                    link_tv.setOnTouchListener(new View.OnTouchListener() {


                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only a tap opens the link: the down is taken so that its up comes
                            // here, and a scroll that starts on the link cancels it.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
                            if (event.getAction() != MotionEvent.ACTION_UP) return false;
                            Intent myIntent = new Intent(Intent.ACTION_VIEW);
                            myIntent.setData(Uri.parse(MainActivity.blogEntries[index].link));
                            try {
                                // Failures, such as no installed app being able to view the URI,
                                // are ignored and the tap does nothing.
                                startActivity(myIntent);
                            } catch (Exception e) {
                            }
                            // Returning false leaves the up event unconsumed.
                            return false;
                        }
                    });
                } else {
                    link_tv.setText("");
                    link_tv.setVisibility(View.GONE);
                }

                //Add entry
                entry.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The margins are raw pixel values, not density-independent units.
                params.setMargins(5, 10, 5, 20);
                container.addView(entry, params);


            }
        }

        //Update blog entries update flag
        long latestDate = MainActivity.updateLatestBlogEntryDate();
        // A value of zero or less leaves both the in-memory marker and the stored preference
        // unchanged.
        if (latestDate > 0) {
            MainActivity.lastBlogEntryViewed = latestDate;

            prefs = getSharedPreferences("SettingsActivity", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("last_blog_entry_date_viewed", MainActivity.lastBlogEntryViewed);
            // commit writes synchronously, so the value is on disk before onCreate returns.
            edit.commit();
        }
    }
}

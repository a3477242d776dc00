/*
 * Shows a grid of icon thumbnails kept in sync with the Firestore "icons" collection. On each
 * snapshot, loadIconsFromFirestore builds a de-duplicated array of (big, small) file-name pairs
 * and calls showIcons. showIcons rebuilds the FlowLayout from that array and loads each thumbnail
 * from Storage under "Icons/<small>". Each thumbnail's view id is its array index, and a tap uses
 * that id to open IconActivity with the big name. The snapshot listener is registered in onCreate
 * and removed in onDestroy.
 */
package ru.garbedor.andrey;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;

public class IconsActivity extends AppCompatActivity {
    /**
     * Replaced on every snapshot. Click handlers index into whichever array is current.
     */
    private StringPair[] icons;

    private FlowLayout flowLayout;
    private ProgressBar progressBar;
    private ListenerRegistration iconsListener;

    private void openIcon(int index) {
        Intent intent = new Intent(this, IconActivity.class);
        intent.putExtra("selected_icon", icons[index].first);
        startActivity(intent);
    }

    public void buttonClick(View v) {
        // Each button's id is its index in icons.
        int index = v.getId();
        DebugLog.log("index of icon button: " + index);
        openIcon(index);
    }

    void showIcons() {
        // Each snapshot event rebuilds the whole grid, so the views from the previous snapshot are
        // cleared first.
        flowLayout.removeAllViewsInLayout();

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);

        //TODO: avoid null totally in firestore
        for (int i = 0; i < icons.length; i++) {
            // Entries missing either name get no view, but the remaining views keep their original
            // indexes as ids, so the ids still match the array.
            if (icons[i].first != null) {
                if (icons[i].second != null) {
                    LinearLayout iconLayout = (LinearLayout) View.inflate(this, R.layout.icon, null);
                    ImageView iconImageView = (ImageView) iconLayout.findViewById(R.id.icon);
                    StorageReference ref = storageRef.child("Icons/" + icons[i].second);
                    GlideHelper.getGlide(getApplicationContext())
                            .load(ref)
                            .apply(options)
                            .into(iconImageView);
                    iconLayout.setOrientation(LinearLayout.VERTICAL);
                    // Worked example: the view built for icons[2] gets id 2, and a tap calls
                    // openIcon(2), which sends icons[2].first.
                    iconLayout.setId(i);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(5, 10, 5, 20);

                    iconLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            DebugLog.log(button.getId() + "");
                            buttonClick(button);
                        }
                    });

                    flowLayout.addView(iconLayout, params);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Settings
        DebugLog.log("IconsActivity onCreate");
        SharedPreferences prefs = getSharedPreferences("SettingsActivity", MODE_PRIVATE);
        // Only the unspecified and portrait values change the orientation; any other value leaves
        // the default. The request is made before super.onCreate.
        Integer autorotate = prefs.getInt("autorotate", SettingsActivity.defaultAutorotate);
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icons);

        flowLayout = (FlowLayout) findViewById(R.id.flowLayout);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        loadIconsFromFirestore();
    }


    @Override
    protected void onDestroy() {
        // The listener is removed with the screen, so a closed screen is no longer rebuilt.
        iconsListener.remove();
        super.onDestroy();
    }

    //Go to main activity on logo click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void loadIconsFromFirestore() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The listener fires once with the current collection and again on every later change,
        // each time on the main thread, so showIcons can touch views directly.
        iconsListener = db.collection("icons").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots,
                                FirebaseFirestoreException e) {
                if (e != null) {
                    // On a listen error the current array and grid are left as they were.
                    Log.w("dreich", "Listen failed.", e);
                    return;
                }

                List<StringPair> iconList = new ArrayList<>();

                try {
                    for (QueryDocumentSnapshot doc : snapshots) {

                        // Documents without a "big" field are skipped. This also keeps every
                        // stored first value non-null, which containsIcon relies on.
                        if (doc.get("big") != null) {
                            // Duplicates are detected case-insensitively and the first document
                            // wins. For example, "Cat.png" is kept and a later "cat.png" is
                            // dropped.
                            if (!containsIcon(iconList, doc.getString("big"))) {
                                iconList.add(new StringPair(doc.getString("big"), doc.getString("small")));
                            }
                        }
                    }
                    // The array is replaced before showIcons runs, so the new views and their ids
                    // refer to the new array.
                    icons = new StringPair[iconList.size()];
                    iconList.toArray(icons);
                    showIcons();
                } catch (Exception ex) {
                    // Any exception while reading documents or building views is only logged, and
                    // the grid may be left partly built.
                    DebugLog.log("Error " + ex.getLocalizedMessage());
                }
            }
        });
    }

    boolean containsIcon(List<StringPair> iconList, String bigName) {
        for (StringPair item : iconList) {
            if (item.first.equalsIgnoreCase(bigName)) {
                return true;
            }
        }
        return false;
    }
}

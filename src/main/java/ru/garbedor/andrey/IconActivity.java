/*
 * Shows one icon full screen under a transparent, title-less action bar. The file name arrives in
 * the "selected_icon" extra from the icon grid. The image is loaded asynchronously from the
 * Firebase Storage path "Icons/<name>" through GlideHelper into the CenterBottomImageView.
 */
package ru.garbedor.andrey;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class IconActivity extends AppCompatActivity {

    CenterBottomImageView image;
    private ProgressBar progressBar;

    private void loadIcon(String icon_big) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        // DiskCacheStrategy.ALL keeps both the downloaded data and the resized result in Glide's
        // disk cache, so reopening the same icon avoids another download.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);

        StorageReference ref = storageRef.child("Icons/" + icon_big);
        // Loading a StorageReference works only because MyAppGlideModule registers a loader for
        // that type.
        GlideHelper.getGlide(getApplicationContext())
                .load(ref)
                .apply(options)
                .copyBuilder()
                .into(image);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.log("IconActivity onCreate");
        // The overlay feature must be requested before super.onCreate and setContentView, so that
        // content lies under the action bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icon);
        try {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getSupportActionBar().setElevation(0.0f);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        image = (CenterBottomImageView) findViewById(R.id.bgImage);
        // Switching from MATRIX to FIT_CENTER means the image is fitted by this scale type rather
        // than by the matrix the view computes in setFrame.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        Bundle extras = getIntent().getExtras();

        String icon_big = extras.getString("selected_icon");

        DebugLog.log("Icon big: " + icon_big);

        loadIcon(icon_big);

    }


}

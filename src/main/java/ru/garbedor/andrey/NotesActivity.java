/*
 * Shows the notes held in the shared static list MainActivity.notes, newest first, and keeps the
 * "notes" preference in step with that list. Each note view has a delete button and a long-press
 * that copies its text to the clipboard. Deleting one note updates the shared list, stores it as a
 * JSON array of {"note": text} objects, and then removes the view. A confirmation dialog guards
 * clearing all notes. Whenever the list becomes empty, the stored value is MainActivity.notesJson,
 * the clear button is hidden and the hint is shown.
 */
package ru.garbedor.andrey;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesActivity extends AppCompatActivity {
    LinearLayout notesContainer;
    TextView notesHint;
    Button clearButton;
    SharedPreferences prefs;

    /**
     * The shared list is emptied before anything is written, and MainActivity.notesJson is stored
     * as the empty value. Note views are hidden rather than removed from the container.
     */
    void clearNotes(){
        MainActivity.notes.clear();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("notes", MainActivity.notesJson);
        ed.apply();
        int childCount = notesContainer.getChildCount();
        for (int i = 0; i < childCount; i++){
            View v = notesContainer.getChildAt(i);
            v.setVisibility(View.GONE);
        }
        clearButton.setVisibility(View.GONE);
        notesHint.setVisibility(View.VISIBLE);
        Toast.makeText(
                NotesActivity.this,
                getResources().getString(R.string.notes_erased),
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Rebuilds the stored JSON from the whole shared list, in list order. apply() writes in the
     * background. The clear button and the hint are then switched to match whether any notes
     * remain.
     */
    void saveNotes(){
        prefs = this.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < MainActivity.notes.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("note", MainActivity.notes.get(i));
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor ed = prefs.edit();
        // An empty array is never stored; MainActivity.notesJson is stored in its place.
        if (jsonArray.length() > 0){
            ed.putString("notes", jsonArray.toString());
        } else {
            ed.putString("notes", MainActivity.notesJson);
        }
        ed.apply();
        DebugLog.log("saved notes to pref");
        if (MainActivity.notes.size() > 0){
            clearButton.setVisibility(View.VISIBLE);
            notesHint.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.GONE);
            notesHint.setVisibility(View.VISIBLE);
        }
    }

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Toast.makeText(
                    NotesActivity.this,
                    getResources().getString(R.string.copied_to_clipboard),
                    Toast.LENGTH_SHORT
            ).show();
            // The view is the note's TextView, so its text is what gets copied.
            String textToCopy = (String)((TextView) v).getText();
            // Before Honeycomb, the older text-only ClipboardManager is used; later versions set a
            // plain-text ClipData.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(textToCopy);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", textToCopy);
                clipboard.setPrimaryClip(clip);
            }
            // Returning false reports the long click as not consumed.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = this.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        Integer autorotate = prefs.getInt("autorotate", SettingsActivity.defaultAutorotate);
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (autorotate == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // The orientation preference is applied before super.onCreate, in the same way as in the
        // radio editor.
        setContentView(R.layout.activity_notes);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) { e.printStackTrace(); }

        notesContainer = (LinearLayout) findViewById(R.id.notes_container);
        notesHint = (TextView) findViewById(R.id.notes_hint);
        clearButton = (Button) findViewById(R.id.clearButton);

        int notesCount = MainActivity.notes.size();
        if (notesCount > 0){
            // Newest notes first
            for (int i = notesCount - 1; i >= 0; i--){
                ConstraintLayout note = (ConstraintLayout)View.inflate(this, R.layout.note_layout, null);
                TextView noteView = (TextView) note.findViewById(R.id.note);
                noteView.setText(MainActivity.notes.get(i));
                noteView.setTextColor(Color.BLACK);
                noteView.setOnLongClickListener(longClickListener);
                // j is only logged; deletion works from the note's displayed text, not from its
                // index.
                final int j = i;
                ImageButton deleteButton = (ImageButton) note.findViewById(R.id.deleteButton);
                deleteButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        // The button's parent is the inflated note layout, which is the view
                        // removed from the container.
                        View view = (View) v.getParent();
                        DebugLog.log(j + " ind");
                        String text = ((TextView) view.findViewById(R.id.note)).getText().toString();
                        // The shared list is updated before saveNotes, so the stored JSON no
                        // longer includes the deleted note.
                        MainActivity.removeNote(text);
                        saveNotes();
                        notesContainer.removeView(view);
                    }
                });
                notesContainer.addView(note);
            }
            clearButton.setVisibility(View.VISIBLE);
            notesHint.setVisibility(View.GONE);
        } else {
            notesHint.setVisibility(View.VISIBLE);
        }
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NotesActivity.this);
                builder.setMessage(R.string.confirm_deleting_notes);
                // Back presses and outside touches don't dismiss the dialog, so only Yes or No
                // close it.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearNotes();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }
}

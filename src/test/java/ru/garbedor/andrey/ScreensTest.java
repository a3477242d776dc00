/*
 * Robolectric tests of the secondary screens: blog, notes, the my-radio editor, the icon gallery
 * and viewer, and the Up action of each screen. Input is fed through MainActivity's static fields
 * (blogEntries, notes). Results are read from the "SettingsActivity" preferences, the clipboard
 * and the intents recorded by the shadows. Host.idle and Host.await let queued work and image
 * loads finish before the asserts run. The icon test points the stubs.data system property at a
 * temporary tree and sets it back in finally.
 */
package ru.garbedor.andrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The screens save to this same preferences file, so tests read their output from it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the text of the first clip item. If nothing was copied, getPrimaryClip gives null
     * and the test fails with an exception.
     */
    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void blogShowsEachEntryCopiesOpensLinksAndMarksTheNewestAsViewed() {
        // The null entry is skipped, so three array slots give two rows. The second row has an
        // empty title and link, so both views are hidden. The numbers 20 and 10 are the entry
        // dates.
        MainActivity.blogEntries = new BlogEntry[]{new BlogEntry("Title", "Text", "https://blog.example/a", 20), null,
                new BlogEntry("", "Only text", "", 10)};
        BlogActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        ViewGroup container = blog.findViewById(R.id.blog_container);
        assertEquals(2, container.getChildCount());
        assertEquals(View.GONE, container.getChildAt(1).findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, container.getChildAt(1).findViewById(R.id.link).getVisibility());

        container.getChildAt(0).findViewById(R.id.text).performLongClick();
        assertEquals("Text", clipboard());
        View link = container.getChildAt(0).findViewById(R.id.link);
        // ACTION_DOWN alone starts nothing. The view intent appears only after ACTION_UP, so the
        // link opens on release.
        link.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(null, shadowOf(blog).getNextStartedActivity());
        link.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Intent view = shadowOf(blog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://blog.example/a", view.getDataString());
        // 20 is the newest date. It is stored in preferences and mirrored in the static
        // MainActivity.lastBlogEntryViewed.
        assertEquals(20, prefs.getLong("last_blog_entry_date_viewed", 0));
        assertEquals(20, MainActivity.lastBlogEntryViewed);
    }

    @Test
    public void notesNewestFirstCopyDeleteAndClearAfterYes() {
        // Notes are shown newest first, so the last list item, "third", is the top row.
        MainActivity.notes = new ArrayList<>(List.of("first", "second", "third"));
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        ViewGroup container = notes.findViewById(R.id.notes_container);
        TextView top = container.getChildAt(0).findViewById(R.id.note);
        assertEquals("third", top.getText().toString());
        top.performLongClick();
        assertEquals("third", clipboard());

        // Row 1 in newest-first order is "second". Deleting it updates the static list and the
        // rows, and rewrites the preferences as a JSON array of {"note": ...} objects.
        container.getChildAt(1).findViewById(R.id.deleteButton).performClick();
        assertEquals(List.of("first", "third"), MainActivity.notes);
        assertEquals(2, container.getChildCount());
        assertEquals("[{\"note\":\"first\"},{\"note\":\"third\"}]", prefs.getString("notes", null));

        notes.findViewById(R.id.clearButton).performClick();
        // Clear first asks for confirmation. The negative button keeps both notes. The positive
        // button empties the list, stores "[]" and shows the hint. Host.idle runs the queued work
        // after each click.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(2, MainActivity.notes.size());
        notes.findViewById(R.id.clearButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(MainActivity.notes.isEmpty());
        assertEquals("[]", prefs.getString("notes", null));
        assertEquals(View.VISIBLE, notes.findViewById(R.id.notes_hint).getVisibility());

        // A new screen opened with no notes also shows the hint. So the hint follows the list, not
        // only the clear action.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(NotesActivity.class).setup().get()
                .findViewById(R.id.notes_hint).getVisibility());
    }

    /**
     * Each row of Layout1 holds a label at child 0, the title EditText at 1 and the URL EditText
     * at 2.
     */
    private static LinearLayout radioRow(MyRadioActivity activity, int row) {
        return (LinearLayout) ((ViewGroup) activity.findViewById(R.id.Layout1)).getChildAt(row);
    }

    @Test
    public void myRadioLoadsSavesCancelsAndResets() {
        MyRadioActivity radio = Robolectric.buildActivity(MyRadioActivity.class).setup().get();
        // There are six rows, labelled from 1, so the last one reads "radio 6". The first default
        // title is Духовная музыка.
        assertEquals(6, ((ViewGroup) radio.findViewById(R.id.Layout1)).getChildCount());
        assertEquals(radio.getString(R.string.radio) + " 6", ((TextView) radioRow(radio, 5).getChildAt(0)).getText().toString());
        assertEquals("Духовная музыка", ((EditText) radioRow(radio, 0).getChildAt(1)).getText().toString());

        ((EditText) radioRow(radio, 0).getChildAt(1)).setText(" Mine ");
        ((EditText) radioRow(radio, 0).getChildAt(2)).setText("mine.example/live");
        radio.findViewById(R.id.saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(radio).getResultCode());
        assertTrue(prefs.getString("myRadios", "").startsWith("[{\"title\":\"Mine\",\"url\":\"http:\\/\\/mine.example\\/live\"}"));

        // A new instance reads the saved title back. Reset restores the defaults both on screen
        // and in preferences, and cancel finishes with RESULT_CANCELED.
        radio = Robolectric.buildActivity(MyRadioActivity.class).setup().get();
        assertEquals("Mine", ((EditText) radioRow(radio, 0).getChildAt(1)).getText().toString());
        radio.findViewById(R.id.resetButton).performClick();
        assertEquals("Духовная музыка", ((EditText) radioRow(radio, 0).getChildAt(1)).getText().toString());
        assertTrue(prefs.getString("myRadios", "").startsWith("[{\"title\":\"Духовная музыка\""));
        radio.findViewById(R.id.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(radio).getResultCode());
    }

    @Test
    public void iconsShowOneThumbnailPerFullEntryAndOpenTheTappedIcon() throws Exception {
        // Builds the tree the screen reads from the folder named by stubs.data:
        // firestore/icons.json plus storage/Icons.
        File data = Files.createTempDirectory("icons").toFile();
        new File(data, "firestore").mkdirs();
        new File(data, "storage/Icons").mkdirs();
        // The four entries are a full pair, one with no small name, one whose big name repeats
        // a_big.png in another case, and a second full pair. Only a and b are expected to show.
        Files.write(new File(data, "firestore/icons.json").toPath(), ("[{\"big\": \"a_big.png\", \"small\": \"a.png\"},"
                + "{\"big\": \"lonely_big.png\"}, {\"big\": \"A_BIG.png\", \"small\": \"dup.png\"},"
                + "{\"big\": \"b_big.png\", \"small\": \"b.png\"}]").getBytes());
        // One sample PNG, resolved from the working directory, is copied under three names.
        // a_big.png is never created; b_big.png is.
        for (String name : new String[]{"a.png", "b.png", "b_big.png"})
            Files.copy(new File("stubs/data/storage/Icons/trinity_small.png").toPath(), new File(data, "storage/Icons/" + name).toPath());
        String old = System.getProperty("stubs.data");
        System.setProperty("stubs.data", data.getPath());
        try {
            IconsActivity icons = Robolectric.buildActivity(IconsActivity.class).setup().get();
            Host.idle();
            FlowLayout flow = icons.findViewById(R.id.flowLayout);
            assertEquals(2, flow.getChildCount());
            ImageView thumbnail = flow.getChildAt(1).findViewById(R.id.icon);
            // Thumbnails load asynchronously, so Host.await polls until the drawable is set.
            assertTrue(Host.await(() -> thumbnail.getDrawable() != null));

            // Tapping the second thumbnail starts the viewer, with the big file name in the
            // selected_icon extra.
            flow.getChildAt(1).performClick();
            Intent open = shadowOf(icons).getNextStartedActivity();
            assertEquals("b_big.png", open.getStringExtra("selected_icon"));

            IconActivity icon = Robolectric.buildActivity(IconActivity.class, open).setup().get();
            ImageView big = icon.findViewById(R.id.bgImage);
            assertTrue(Host.await(() -> big.getDrawable() != null));
            // The spinner lies under the picture, so the loaded icon covers it.
            android.view.ViewGroup frame = (android.view.ViewGroup) big.getParent();
            assertTrue(frame.indexOfChild(icon.findViewById(R.id.progressBar)) < frame.indexOfChild(big));
        } finally {
            System.setProperty("stubs.data", old);
        }
    }

    @Test
    public void upFromEachScreenReturnsToTheMainScreen() {
        // Host.start brings up MainActivity first. Each screen must handle android.R.id.home and
        // declare MainActivity as its parent. The screen's name is the message if the check fails.
        Host.start();
        for (Class<? extends Activity> screen : List.of(ListActivity.class, SettingsActivity.class, BlogActivity.class, NotesActivity.class, MyRadioActivity.class, IconsActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue(activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
            Intent up = NavUtils.getParentActivityIntent(activity);
            assertEquals(screen.getSimpleName(), MainActivity.class.getName(), up.getComponent().getClassName());
        }
    }
}

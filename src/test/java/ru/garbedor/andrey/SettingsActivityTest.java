/*
 * Robolectric tests of SettingsActivity. Each checkbox writes its own preference key at once. The
 * volume orientation, sleep bar and buffer bar are written only when the activity pauses. Paid
 * options are locked without full access. A moved buffer bar leads to a new media player on the
 * next play, and the language radio changes the locale. MainActivity.fullAccess and
 * BufferBar.enabled are static and read or changed by the activities, so they are reset before and
 * after each test.
 */
package ru.garbedor.andrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        MainActivity.fullAccess = false;
        BufferBar.enabled = false;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        MainActivity.fullAccess = false;
        BufferBar.enabled = false;
    }

    @Test
    public void eachBoxSavesItsKeyAndTheBarsAreSavedOnPause() {
        MainActivity.fullAccess = true;
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        int[] boxes = {R.id.lowBitrateCheckbox, R.id.rememberLastCheckbox, R.id.autoplayOnStartCheckbox, R.id.reorderByUsage,
                R.id.rememberVolumeCheckbox, R.id.blindMode, R.id.nowPlayingInStationsCheckbox};
        String[] keys = {"use_low_bitrate_on_mobile_inet", "remember_last", "autoplay_on_start", "reorder_by_usage",
                "remember_volume", "blind_mode", "now_playing_in_stations_list"};
        // The boxes and keys arrays are paired by index, so a new box needs its key at the same
        // position. Each click must store the opposite of the box's state before the click.
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = settings.findViewById(boxes[i]);
            boolean before = box.isChecked();
            box.performClick();
            assertEquals(keys[i], !before, prefs.getBoolean(keys[i], before));
        }
        // One of these clicks turns Station.fallbackEnabled off. It is set back here so the rest
        // of the test and later tests see the default.
        assertFalse(Station.fallbackEnabled);
        Station.fallbackEnabled = true;
        settings.findViewById(R.id.autoRotateCheckbox).performClick();
        // One click on auto-rotate stores 4. The default 1 in the read only makes a missing key
        // fail the check.
        assertEquals(4, prefs.getInt("autorotate", 1));

        settings.findViewById(R.id.verticalRadio).performClick();
        ((SleepBar) settings.findViewById(R.id.sleepBar)).setValue(30);
        ((BufferBar) settings.findViewById(R.id.bufferBar)).setValue(40);
        // Moving the bars saves nothing yet. Only controller.pause writes "vertical", 30 and 40
        // and sets BufferBar.enabled.
        assertFalse(prefs.contains("time_to_sleep"));
        controller.pause();
        assertEquals("vertical", prefs.getString("volume_bar_orientation", null));
        assertEquals(30, prefs.getInt("time_to_sleep", 0));
        assertEquals(40, prefs.getInt("average_buffer", 0));
        assertTrue(BufferBar.enabled);
    }

    @Test
    public void paidOptionsAreOffDisabledAndStarredWithoutFullAccess() {
        // The stored true must not show through without access. With fullAccess set, the same
        // stored value shows checked and enabled, without the " *" mark and with the hint hidden.
        prefs.edit().putBoolean("autoplay_on_start", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int id : new int[]{R.id.autoplayOnStartCheckbox, R.id.rememberVolumeCheckbox, R.id.reorderByUsage}) {
            CheckBox box = settings.findViewById(id);
            assertFalse(box.isEnabled());
            assertFalse(box.isChecked());
            assertTrue(box.getText().toString().endsWith(" *"));
        }
        assertFalse(settings.findViewById(R.id.sleepBar).isEnabled());
        assertFalse(settings.findViewById(R.id.bufferBar).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.starHint).getVisibility());

        MainActivity.fullAccess = true;
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox autoplay = settings.findViewById(R.id.autoplayOnStartCheckbox);
        assertTrue(autoplay.isEnabled());
        assertTrue(autoplay.isChecked());
        assertFalse(autoplay.getText().toString().endsWith(" *"));
        assertEquals(View.GONE, settings.findViewById(R.id.starHint).getVisibility());
    }

    @Test
    public void movedBufferBarRebuildsThePlayerAtTheNextStation() {
        // Playing first makes a media player exist before the buffer bar moves, so there is an
        // object to compare against.
        MainActivity main = Host.start().get();
        MainActivity.fullAccess = true;
        main.findViewById(R.id.playButton).performClick();
        Host.idle();
        Object before = field(main.player, "mediaPlayer");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((BufferBar) controller.get().findViewById(R.id.bufferBar)).setValue(20);
        assertTrue(BufferBar.enabled);
        // Pause saves the bar value and raises BufferBar.enabled. Setting the state to idle and
        // calling play2 then consumes the flag: afterwards the flag is false, mediaPlayer is a
        // different object and the state is "play".
        controller.pause();
        main.player.playerState.setState("idle");
        main.player.play2();
        Host.idle();
        assertFalse(BufferBar.enabled);
        assertTrue(before != field(main.player, "mediaPlayer"));
        assertEquals("play", main.player.getPlayerState());
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses. Any reflection
     * failure becomes an AssertionError so the test fails.
     */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void languageRadioStoresTheLanguageAndLaterScreensShowIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Before a language is picked, the now-playing box is hidden. Picking Russian stores "ru"
        // and shows the restart dialog. Screens built afterwards use Russian strings and show that
        // box and MyRadio's reset button.
        assertEquals(View.GONE, settings.findViewById(R.id.nowPlayingInStationsCheckbox).getVisibility());
        settings.findViewById(R.id.ruLangRadio).performClick();
        assertEquals("ru", LocaleHelper.getLanguage(settings));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(settings.getString(R.string.restart_app), message.getText().toString());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Удалить все заметки?", settings.getString(R.string.confirm_deleting_notes));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.nowPlayingInStationsCheckbox).getVisibility());
        assertEquals(View.VISIBLE, Robolectric.buildActivity(MyRadioActivity.class).setup().get()
                .findViewById(R.id.resetButton).getVisibility());

        // Switching to sr hides the reset button on MyRadio.
        LocaleHelper.setLocale(settings, "sr");
        assertEquals(View.GONE, Robolectric.buildActivity(MyRadioActivity.class).setup().get()
                .findViewById(R.id.resetButton).getVisibility());
    }
}

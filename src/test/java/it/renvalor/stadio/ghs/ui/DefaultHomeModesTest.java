/*
 * Starts DefaultHomeActivity with the DEFAULT and COUNTER intents after committing the preferences
 * each mode needs, then polls the screen's text views. It uses await and storeInWhiteList from
 * DefaultHomeOfflineTest: await idles the main looper between polls, and storeInWhiteList writes
 * codes straight into the white list table. The controller field lets tearDown close whichever
 * activity a test built.
 */
package it.renvalor.stadio.ghs.ui;

import static it.renvalor.stadio.ghs.ui.DefaultHomeOfflineTest.await;
import static it.renvalor.stadio.ghs.ui.DefaultHomeOfflineTest.storeInWhiteList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;

/** The demo reads and the passage counter, each on the screen the app starts for it. */
@RunWith(RobolectricTestRunner.class)
public class DefaultHomeModesTest {

    /**
     * Stays null when a test fails before building the activity, which is why tearDown checks it
     * first.
     */
    private ActivityController<DefaultHomeActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void demoModeValidatesTheWhiteListCodesStoredInTheDatabase() throws Exception {
        // commit writes the demo preferences synchronously, so they are in place when setup
        // creates the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_demo_mode", true).putInt("pref_demo_barcode_factory_mode", 3)
                .putInt("pref_demo_barcode_trigger_interval", 1).putInt("pref_demo_barcode_trigger_times", 2).commit();
        // the list only in the database, the cache empty, as in a fresh process
        storeInWhiteList("22222222", "11111111");
        // Collects each distinct non-empty code shown, in the order it first appears.
        List<String> codes = new ArrayList<>();
        controller = Robolectric.buildActivity(DefaultHomeActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.DEFAULT")).setup();
        DefaultHomeActivity home = controller.get();
        TextView code = home.findViewById(R.id.text_code);
        // the demo trigger runs on the reader's own looper, by the clock that the main looper advances
        await(() -> {
            // Each poll moves the main looper's clock on by 100 ms, which is what lets the demo
            // trigger fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String shown = code.getText().toString();
            if (!shown.isEmpty() && !codes.contains(shown)) codes.add(shown);
            return codes.size() == 2;
        }, 15000);
        // The expected order has 11111111 before 22222222, which is not the order in which they
        // were stored.
        assertEquals(List.of("11111111", "22222222"), codes);
    }

    @Test
    public void counterCountsTwoPassages() throws Exception {
        // Turns on the counter display and the volume buttons, with a capacity of 10.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_counter_use_display", true).putBoolean("pref_counter_use_volume_buttons", true)
                .putInt("pref_counter_capacity", 10).commit();
        controller = Robolectric.buildActivity(DefaultHomeActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.COUNTER")).setup();
        DefaultHomeActivity home = controller.get();
        TextView counter = home.findViewById(R.id.text_counter);
        // Before any passage the text reads 0 of 10.
        assertEquals(home.getString(R.string.home_counter_capacity, 0, 10), counter.getText().toString());
        // A click on the result layout counts the first passage, and volume up counts the second.
        home.findViewById(R.id.layout_result).performClick();
        await(() -> home.getString(R.string.home_counter_capacity, 1, 10).contentEquals(counter.getText()), 10000);
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        await(() -> home.getString(R.string.home_counter_capacity, 2, 10).contentEquals(counter.getText()), 10000);
        // Both counter passages are also counted as valid validations in the application's stat
        // counters.
        assertEquals(2, ((GuardianApplication) home.getApplication()).getStatCounters().getValidationValidCount());
    }
}

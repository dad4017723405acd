/*
 * Robolectric tests of the setting content provider and of SettingActivity's first-time and
 * configuration dialogs. Each dialog test starts the activity with an action intent, clicks a
 * button on the most recent dialog and then reads the stored values back from the provider through
 * read. The activity stores its choice in the background, so awaitStored polls the provider while
 * running the main looper. Tests that expect nothing to be stored run the looper once and then
 * check that the values are unchanged.
 */
package com.velnenor.photoanalyzer.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Switch;

import com.velnenor.photoanalyzer.R;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The setting provider and the two dialogs of SettingActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    private static final String FIRST_TIME = "photo_analysis_first_time";
    private static final String ENABLE = "photo_analysis_enable";

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Queries only the given column, so index 0 of the first row is that column's value.
     */
    private int read(String column) {
        try (Cursor c = mResolver.query(SettingStore.Setting.CONTENT_URI,
                new String[] {column}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Waits for the activity's background write to land. */
    private void awaitStored(String column, int value) {
        // Gives up after five seconds of uptime, failing the test with the column and the expected
        // value.
        long end = SystemClock.uptimeMillis() + 5000;
        while (read(column) != value) {
            // Runs pending main-thread work on each round, so anything the activity posts back is
            // handled between reads.
            shadowOf(Looper.getMainLooper()).idle();
            if (SystemClock.uptimeMillis() > end) {
                fail(column + " never became " + value);
            }
            // Lets the background write's thread run before the next read.
            Thread.yield();
        }
    }

    private Activity start(String action) {
        // setup() drives the activity through create, start and resume, so its dialog is already
        // showing when this returns.
        return Robolectric.buildActivity(SettingActivity.class, new Intent(action)).setup().get();
    }

    private AlertDialog dialog() {
        // Takes the dialog shown most recently in the process, so after a second start() it is the
        // new activity's dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void settingProviderKeepsValuesWithDefaultsAndRefusesUnknownColumns() {
        // The values read before any write are 1 for the first-time flag and -1 for enable.
        assertEquals(1, read(FIRST_TIME));
        assertEquals(-1, read(ENABLE));

        ContentValues values = new ContentValues();
        values.put(ENABLE, 1);
        values.put(FIRST_TIME, 7);
        // The count is 1 although two columns change, because it counts rows.
        assertEquals(1, mResolver.update(SettingStore.Setting.CONTENT_URI, values, null, null));
        assertEquals(1, read(ENABLE));
        // Writing 7 to the first-time column still reads back 1.
        assertEquals(1, read(FIRST_TIME));
        // Values that are no number store the defaults.
        values.put(ENABLE, true);
        values.put(FIRST_TIME, "yes");
        assertEquals(1, mResolver.update(SettingStore.Setting.CONTENT_URI, values, null, null));
        assertEquals(-1, read(ENABLE));
        assertEquals(1, read(FIRST_TIME));

        try {
            // An unknown column must throw IllegalArgumentException; the fail below runs only if
            // the query is accepted.
            mResolver.query(SettingStore.Setting.CONTENT_URI, new String[] {"other"},
                    null, null, null);
            fail("unknown column accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void firstTimeYesEnablesAnalysisAndClearsTheFlag() {
        Activity activity = start(SettingIntent.ACTION_SHOW_FIRST_TIME);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStored(ENABLE, 1);
        // Yes both sets enable to 1 and clears the first-time flag to -1, and each write is
        // awaited separately.
        awaitStored(FIRST_TIME, -1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstTimeNoStoresNothing() {
        Activity activity = start(SettingIntent.ACTION_SHOW_FIRST_TIME);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the looper once is enough here, because no write is expected.
        shadowOf(Looper.getMainLooper()).idle();
        // No ends with RESULT_FIRST_USER, and both columns keep the values they had before any
        // write.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals(-1, read(ENABLE));
        assertEquals(1, read(FIRST_TIME));
    }

    @Test
    public void configurationOkStoresTheSwitchAndCancelStoresNothing() {
        start(SettingIntent.ACTION_SHOW_CONFIGURATION_SETTING);
        Switch toggle = dialog().findViewById(R.id.switch_for_photo_analysis);
        toggle.setChecked(true);
        // Cancel with the switch turned on must leave enable at -1.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, read(ENABLE));

        start(SettingIntent.ACTION_SHOW_CONFIGURATION_SETTING);
        // The switch is looked up again, because the earlier reference belongs to the first
        // activity's dialog.
        toggle = dialog().findViewById(R.id.switch_for_photo_analysis);
        toggle.setChecked(true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStored(ENABLE, 1);
    }
}

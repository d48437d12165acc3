/*
 * Opens the settings screen with no saved preferences, moves all three controls away from their
 * defaults, saves, and checks the three stored values and that the screen is closing.
 */
package com.brivetor.tvorb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivetor.tvorb.view.activity.SettingsActivity;
import com.oscarsoftware.focus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void savesTheThreeSettingsTheScreensRead() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With nothing stored, the format falls back to "ts", so that button starts checked.
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.rb_format_ts)).isChecked());
        activity.findViewById(R.id.rb_format_m3u8).performClick();
        activity.findViewById(R.id.rb_time_12).performClick();
        // The check box starts on by default, so this click turns it off.
        activity.findViewById(R.id.cb_subtitle_active).performClick();
        activity.findViewById(R.id.bt_save_settings).performClick();

        assertEquals("m3u8", prefs(activity, "allowedFormat").getString("allowedFormat", null));
        assertEquals("hh:mm a", prefs(activity, "timeFormat").getString("timeFormat", null));
        // The read defaults to true, so false can only come from the save.
        assertFalse(prefs(activity, "auto_start").getBoolean("subtitle_active", true));
        // isFinishing is true once the save handler has called finish.
        assertTrue(activity.isFinishing());
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}

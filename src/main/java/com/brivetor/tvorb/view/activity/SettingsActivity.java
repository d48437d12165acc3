/*
 * Shows the saved stream format, clock format and subtitle choice in two radio buttons and a check
 * box, and writes back whatever the controls hold only when the save button is pressed, then
 * closes. Each value lives in its own preferences file, and the strings written are the same
 * literals compared on load, so a saved choice reselects its button next time.
 */
package com.brivetor.tvorb.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.oscarsoftware.focus.R;

/**
 * The settings the player screens read and nothing else writes: the stream format, the clock's
 * time format, and whether subtitles are on when playback starts.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final RadioButton m3u8 = findViewById(R.id.rb_format_m3u8);
        final RadioButton twelveHour = findViewById(R.id.rb_time_12);
        final CheckBox subtitles = findViewById(R.id.cb_subtitle_active);

        // Only the exact string "m3u8" selects that button; any other stored value, and the
        // default "ts" when nothing is stored, checks the ts button instead.
        boolean isM3u8 = "m3u8".equals(getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", "ts"));
        ((RadioButton) findViewById(isM3u8 ? R.id.rb_format_m3u8 : R.id.rb_format_ts)).setChecked(true);
        // Likewise only "hh:mm a" counts as 12-hour; anything else, including no value, shows
        // 24-hour.
        boolean isTwelveHour = "hh:mm a".equals(getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", "HH:mm"));
        ((RadioButton) findViewById(isTwelveHour ? R.id.rb_time_12 : R.id.rb_time_24)).setChecked(true);
        // Subtitles default to on when the key has never been written.
        subtitles.setChecked(getSharedPreferences("auto_start", Context.MODE_PRIVATE).getBoolean("subtitle_active", true));

        // Leaving the screen any other way discards changes, since nothing else here writes the
        // preferences.
        findViewById(R.id.bt_save_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit()
                        .putString("allowedFormat", m3u8.isChecked() ? "m3u8" : "ts").apply();
                getSharedPreferences("timeFormat", Context.MODE_PRIVATE).edit()
                        .putString("timeFormat", twelveHour.isChecked() ? "hh:mm a" : "HH:mm").apply();
                getSharedPreferences("auto_start", Context.MODE_PRIVATE).edit()
                        .putBoolean("subtitle_active", subtitles.isChecked()).apply();
                // finish comes after the three apply calls, which update the in-memory preferences
                // at once, so a screen opened next reads the new values.
                finish();
            }
        });
    }
}

/*
 * Full-screen medication alarm: it wakes the device and shows over the lock screen, loops the
 * alarm's sound, and shows the medication name until the user cancels it. The MedicationAlarm
 * comes from the "alarm" intent extra and supplies both the sound and the name.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.modules.patient.model.MedicationAlarm;

public class AlarmViewActivity extends AppCompatActivity {

    private TextView medicationName;
    private Button cancelAlarm;

    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags let the alarm appear over the lock screen, turn the screen on and
        // keep it on while the activity is shown.
        this.getWindow().addFlags(
                WindowManager.
                        LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.
                        LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.
                        LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.
                        LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.alarm_layout);

        MedicationAlarm medicationAlarm = getIntent().getParcelableExtra("alarm");

        // Playback starts in onCreate before the views are bound, so the sound begins as soon as
        // the alarm opens.
        playMusic(medicationAlarm.getSound());

        medicationName = (TextView) findViewById(R.id.medication_name_text_view);
        medicationName.setText(medicationAlarm.getMedicationName());

        cancelAlarm = (Button) findViewById(R.id.cancel_button);
        cancelAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops the sound only if it is playing, then closes the alarm.
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                finish();
            }
        });
    }

    /**
     * Looping keeps the sound repeating until the cancel button stops it or the screen closes.
     */
    private void playMusic(Uri sound) {
        mediaPlayer = MediaPlayer.create(getApplicationContext(), sound);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by back or cancel ends the sound and frees the player.
        mediaPlayer.release();
    }

}

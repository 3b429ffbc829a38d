/*
 * Presents an urgent notice as a screen that wakes the display and shows over the lock screen,
 * with the title extra and a ringing sound. It tries the device's default ringtone and falls back
 * to a bundled sound when that cannot be set as the data source. If the ring volume is above zero,
 * it takes transient audio focus on the ring stream and loops the sound. onDestroy gives up focus
 * and releases the player. The two buttons either just close the screen or first open MainActivity
 * with the notice's push id.
 */
package com.mellezo.board;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class HighPriorityActivity extends android.support.v7.app.AppCompatActivity {
    public final int notificationId = 89;
    /**
     * Kept so onOpenNotice can read the pushId extra after onCreate has finished.
     */
    Intent intent;
    private TextView titleView;
    private MediaPlayer mediaPlayer;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener focusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // These flags let the window appear above the keyguard, turn the display on and keep it on
        // while this screen is showing.
        window.addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_high_priority);
        titleView = findViewById(R.id.textView2);
        intent = getIntent();
        titleView.setText(getIntent().getStringExtra("title"));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        mediaPlayer = new MediaPlayer();
        // Set when the bundled fallback sound is already playing
        boolean fallbackStarted = false;
        try {
            File file = new File(uri.getPath());
            // This only logs; setDataSource is tried either way, so the catch alone decides
            // whether the fallback runs.
            if(!file.exists()){
                Log.e("File", "File DNE, crash hoga ab");
            }
            mediaPlayer.setDataSource(getApplicationContext(), uri);
        }
        catch(IOException | NullPointerException e) {
            // No default ringtone (a null uri) falls back to the bundled sound as well.
            e.printStackTrace();
            Log.e("Trying ", "Another method");
            // MediaPlayer.create returns an already prepared player, so it starts here.
            // fallbackStarted then blocks a second prepareAsync, which a prepared player would reject.
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(this, R.raw.ursa_minor);
            mediaPlayer.start();
            fallbackStarted = true;
        }
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = manager.getStreamVolume(AudioManager.STREAM_RING);
        // At zero ring volume none of this runs: no focus, no looping, and the ringtone player is
        // never prepared, so it stays silent. A fallback player has already started and plays
        // once.
        if (volume != 0) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) { }
            };
            // Transient focus asks other audio to pause for a short time. The listener ignores
            // focus changes, so the sound goes on even if focus is lost.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setLooping(true);
            if(!fallbackStarted) {
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) { mediaPlayer.start(); }
                });
                // Preparation happens in the background and onPrepared starts playback, so
                // onCreate returns without waiting for the ringtone to load.
                mediaPlayer.prepareAsync();
            }
            mediaPlayer.setScreenOnWhilePlaying(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The audio manager and listener are set only when the volume check passed, hence the null
        // guard.
        if (audioManager != null) audioManager.abandonAudioFocus(focusListener);
        mediaPlayer.release();
        mediaPlayer = null;
    }

    public void onDismiss(View view) {
        // finishAndRemoveTask also removes the task from the recent apps list on Lollipop and
        // later; older versions just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
        else finish();
    }

    public void onOpenNotice(View view) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // MainActivity receives the notice id under push_id, copied from the pushId extra this
        // screen was started with.
        mainIntent.putExtra("push_id", intent.getStringExtra("pushId"));
        startActivity(mainIntent);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // With a PIN, pattern or password set, MainActivity cannot be seen until the phone is
        // unlocked, so a toast prompts the user.
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            Toast.makeText(this, "Unlock your phone to continue", Toast.LENGTH_SHORT).show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
        else finish();
    }
}

/*
 * Drives the full-screen alarm screen through Robolectric: it sets up a sound source, starts the
 * activity with a title and a push id, checks the title and the looping player, and then checks
 * the two ways out. The activity's private mediaPlayer field is read by reflection, because the
 * shown code has no other way to reach the player. Both cases set a ring volume of 5 before the
 * start, and both expect the player to reach STARTED.
 */
package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HighPriorityActivityTest {

    /**
     * Covers the path where a default ringtone is set: the title is shown, the ringtone loops, and
     * opening the notice hands the push id to MainActivity.
     */
    @Test
    public void showsTheTitleRingsAndOpensTheNotice() throws Exception {
        // The ringtone is made the default ringtone for the test context, and its data source gets
        // a 30000 ms media entry. Without that entry, ShadowMediaPlayer would have no media info
        // for the activity to prepare from.
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(TestData.context(), RingtoneManager.TYPE_RINGTONE, ringtone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestData.context(), ringtone), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ((AudioManager) TestData.context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Intent intent = new Intent().putExtra("title", "Fire drill").putExtra("pushId", "pushRing00000000");
        HighPriorityActivity activity = Robolectric.buildActivity(HighPriorityActivity.class, intent).setup().get();
        TestData.idle();

        assertEquals("Fire drill", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        Field player = HighPriorityActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        // Looping must be on, so that the sound keeps going until the user acts instead of
        // stopping after the 30 s clip.
        assertTrue(((MediaPlayer) player.get(activity)).isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(activity)).getState());

        // A null view is passed because the handler's use of its view is not asserted here. It
        // must forward the id under the extra "push_id", which is the key that MainActivityTest's
        // push case reads.
        activity.onOpenNotice(null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("pushRing00000000", main.getStringExtra("push_id"));
        assertTrue(activity.isFinishing());
    }

    /**
     * No default ringtone is set, so the activity has to fall back to its bundled sound. The media
     * info provider returns 3000 ms for any source, which lets whatever source it picks prepare.
     */
    @Test
    public void withoutARingtoneTheBundledSoundPlaysAndDismissCloses() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((AudioManager) TestData.context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        HighPriorityActivity activity = Robolectric.buildActivity(HighPriorityActivity.class,
                new Intent().putExtra("title", "Fire drill")).setup().get();
        Field player = HighPriorityActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(activity)).getState());
        // Dismiss only closes the screen; unlike onOpenNotice, nothing here checks for a started
        // activity.
        activity.onDismiss(null);
        assertTrue(activity.isFinishing());
    }
}

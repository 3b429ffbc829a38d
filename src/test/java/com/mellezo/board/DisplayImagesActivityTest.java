package com.mellezo.board;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DisplayImagesActivityTest {

    @Test
    public void arrowsWrapAroundRotateTurnsAndTapsToggleTheArrows() throws Exception {
        String uris = TestData.encoded(CreateNoticeActivityTest.imageFile("1.png").toString(),
                CreateNoticeActivityTest.imageFile("2.png").toString(), CreateNoticeActivityTest.imageFile("3.png").toString());
        Intent intent = new Intent().putExtra("uris", uris).putExtra("pos", 2);
        DisplayImagesActivity activity = Robolectric.buildActivity(DisplayImagesActivity.class, intent).setup().get();

        activity.findViewById(R.id.next_image_button).performClick();
        assertEquals(0, activity.currentPosition);
        activity.findViewById(R.id.previous_image_button).performClick();
        assertEquals(2, activity.currentPosition);

        PhotoView photo = activity.findViewById(R.id.display_photo_view);
        activity.rotateImage(null);
        assertEquals(90f, photo.getRotation(), 0.01);
        activity.rotateImage(null);
        assertEquals(180f, photo.getRotation(), 0.01);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.next_image_button).getVisibility());
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.next_image_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.previous_image_button).getVisibility());
    }
}

package com.mellezo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CreateNoticeActivityTest {
    CreateNoticeActivity activity;

    @Before
    public void open() throws Exception {
        TestData.reset();
        TestData.register("F");
        TestData.prefs().edit().putString("postingChannels", TestData.encoded("Maths 101", "Physics 101", "Music Club")).commit();
        activity = Robolectric.buildActivity(CreateNoticeActivity.class).setup().get();
    }

    void pickChannels(String... channels) {
        activity.pickChannels(null);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(3, asked.getStringArrayListExtra("allChannelsList").size());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selectedChannelList", new ArrayList<>(Arrays.asList(channels))));
    }

    static Uri imageFile(String name) throws Exception {
        File file = new File(TestData.context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void publishedNoticeWithTwoImagesReachesPendingNotices() throws Exception {
        ((EditText) activity.findViewById(R.id.create_title)).setText("Quiz on Friday");
        activity.findViewById(R.id.create_date_starts).performClick();
        pickChannels("Maths 101", "Physics 101");
        activity.pickImages(null);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("images", imageFile("a.png"));
        picked.addItem(new ClipData.Item(imageFile("b.png")));
        picked.addItem(new ClipData.Item(imageFile("c.png")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, result);
        RecyclerView images = activity.findViewById(R.id.create_images_rv);
        images.measure(0, 0);
        images.layout(0, 0, 2000, 400);
        images.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.remove_button).performClick();
        assertEquals(2, images.getAdapter().getItemCount());
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.single_image_view).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, NoticeDatabaseUtils.parseUris(viewer.getStringExtra("uris")).size());

        activity.publish(null);
        assertTrue(activity.isFinishing());
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(2, upload.getStringArrayListExtra("uris-key").size());
        // A second publish sends a notice of its own, as a device hands each command a fresh copy
        Parcel parcel = Parcel.obtain();
        upload.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent second = Intent.CREATOR.createFromParcel(parcel);
        UploadService service = Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1).get();

        Map<?, ?> pending = null;
        for (int i = 0; i < 200 && pending == null; i++) {
            Thread.sleep(100);
            TestData.idle();
            pending = TestData.read("ABC/pending_notices");
        }
        assertNotNull(pending);
        Map<?, ?> notice = (Map<?, ?>) pending.values().iterator().next();
        assertEquals("Quiz on Friday", notice.get("title"));
        assertEquals(0L, notice.get("datePriority"));
        assertNotNull(notice.get("startDateTime"));
        assertEquals(2, ((Map<?, ?>) notice.get("channels")).size());
        List<?> urls = (List<?>) notice.get("urls");
        assertEquals(4, urls.size());
        assertEquals(2, urls.stream().filter(url -> url.toString().endsWith(".jpg")).count());
        assertEquals(2, urls.stream().filter(url -> url.toString().endsWith(".webp")).count());
        assertTrue(notice.get("serverTime") instanceof Long);
        assertEquals(0, new File(TestData.context().getFilesDir(), "Uploads Cache").list().length);

        // A second batch sent to the same service is published as well
        service.onStartCommand(second.putStringArrayListExtra("uris-key",
                new ArrayList<>(Arrays.asList(imageFile("d.png").toString()))), 0, 2);
        for (int i = 0; i < 200 && pending.size() < 2; i++) {
            Thread.sleep(100);
            TestData.idle();
            pending = TestData.read("ABC/pending_notices");
        }
        assertEquals(2, pending.size());
        // A sticky restart hands no intent
        UploadService restarted = Robolectric.buildService(UploadService.class).create().get();
        restarted.onStartCommand(null, 0, 3);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void refusesWithoutTitleWithoutChannelAndForReadOnlyAccounts() {
        activity.publish(null);
        assertNotNull(((EditText) activity.findViewById(R.id.create_title)).getError());

        ((EditText) activity.findViewById(R.id.create_title)).setText("Quiz");
        activity.publish(null);
        assertEquals("Pick at least one channel", ShadowToast.getTextOfLatestToast());

        pickChannels("Music Club");
        TestData.prefs().edit().putBoolean("USER_READ_ONLY", true).commit();
        activity.publish(null);
        assertEquals("Your account can read notices but not publish them", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void draftFillsTheFormOnce() {
        TestData.prefs().edit().putString("draftTitle", "Old title").putString("draftVenue", "Hall 2")
                .putString("darftChannels", TestData.encoded("Music Club")).putString("darftImageUris", "").commit();
        CreateNoticeActivity draft = Robolectric.buildActivity(CreateNoticeActivity.class).setup().get();
        assertEquals("Old title", ((EditText) draft.findViewById(R.id.create_title)).getText().toString());
        assertEquals("Hall 2", ((EditText) draft.findViewById(R.id.create_venue)).getText().toString());
        assertEquals(Arrays.asList("Music Club"), draft.selectedChannels);
        assertFalse(TestData.prefs().contains("draftTitle"));
        assertFalse(TestData.prefs().contains("darftChannels"));
    }
}

package com.mellezo.board;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Composes a notice and hands it to UploadService. A draft left by OpenNoticeActivity's "delete and
 * move to draft" fills the form once.
 */
public class CreateNoticeActivity extends AppCompatActivity implements ChannelAdapter.SelectionListener, ImageAdapter.ImageActionListener {
    public final int REQUEST_CHANNELS = 41, REQUEST_IMAGES = 42;

    EditText titleInput, bodyInput, designationInput, venueInput;
    RadioGroup dateGroup;
    TextView dateView, timeView;
    Switch ringSwitch;
    RecyclerView channelsRecycler;
    ImageAdapter imageAdapter;
    SharedPreferences prefs;
    ArrayList<String> selectedChannels = new ArrayList<>();
    ArrayList<Uri> imageUris = new ArrayList<>();
    Calendar eventCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_notice);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        titleInput = findViewById(R.id.create_title);
        bodyInput = findViewById(R.id.create_body);
        designationInput = findViewById(R.id.create_designation);
        venueInput = findViewById(R.id.create_venue);
        dateGroup = findViewById(R.id.create_date_group);
        dateView = findViewById(R.id.create_date);
        timeView = findViewById(R.id.create_time);
        ringSwitch = findViewById(R.id.create_ring);
        channelsRecycler = findViewById(R.id.create_channels_rv);

        if (prefs.contains("draftTitle")) {
            titleInput.setText(prefs.getString("draftTitle", ""));
            bodyInput.setText(prefs.getString("draftBody", ""));
            designationInput.setText(prefs.getString("draftDesignations", ""));
            venueInput.setText(prefs.getString("draftVenue", ""));
            selectedChannels = NoticeDatabaseUtils.decodeChannels(prefs.getString("darftChannels", ""));
            imageUris = NoticeDatabaseUtils.parseUris(prefs.getString("darftImageUris", ""));
            prefs.edit().remove("draftTitle").remove("draftBody").remove("draftDesignations").remove("draftVenue")
                    .remove("darftChannels").remove("darftImageUris").apply();
        }
        imageAdapter = new ImageAdapter(Glide.with(this), imageUris, true, this);
        RecyclerView imagesRecycler = findViewById(R.id.create_images_rv);
        imagesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        imagesRecycler.setAdapter(imageAdapter);
        channelsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        showChannels();
        showEventTime();
    }

    void showChannels() {
        channelsRecycler.setAdapter(new ChannelAdapter(this, selectedChannels));
    }

    void showEventTime() {
        dateView.setText(NoticeDatabaseUtils.formatLongDate(eventCalendar.get(Calendar.YEAR),
                eventCalendar.get(Calendar.MONTH), eventCalendar.get(Calendar.DAY_OF_MONTH)));
        timeView.setText(NoticeDatabaseUtils.formatTime(eventCalendar.get(Calendar.HOUR_OF_DAY), eventCalendar.get(Calendar.MINUTE)));
    }

    public void pickChannels(View view) {
        Intent intent = new Intent(this, PickChannelsActivity.class);
        intent.putStringArrayListExtra("allChannelsList", NoticeDatabaseUtils.decodeChannels(prefs.getString("postingChannels", "")));
        intent.putStringArrayListExtra("selectedChannelList", selectedChannels);
        startActivityForResult(intent, REQUEST_CHANNELS);
    }

    public void pickImages(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_IMAGES);
    }

    public void pickDate(View view) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                eventCalendar.set(year, month, day);
                showEventTime();
            }
        }, eventCalendar.get(Calendar.YEAR), eventCalendar.get(Calendar.MONTH), eventCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void pickTime(View view) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                eventCalendar.set(Calendar.HOUR_OF_DAY, hour);
                eventCalendar.set(Calendar.MINUTE, minute);
                showEventTime();
            }
        }, eventCalendar.get(Calendar.HOUR_OF_DAY), eventCalendar.get(Calendar.MINUTE), false).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_CHANNELS) {
            selectedChannels = data.getStringArrayListExtra("selectedChannelList");
            showChannels();
        } else if (requestCode == REQUEST_IMAGES) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++)
                    imageUris.add(clipData.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                imageUris.add(data.getData());
            }
            imageAdapter.setImages(imageUris);
        }
    }

    @Override
    public boolean onChannelSelected(int position) {
        pickChannels(null);
        return true;
    }

    @Override
    public void onRemoveClicked(int index) {
        imageUris.remove(index);
        imageAdapter.updateImages(index, imageUris);
    }

    @Override
    public void onImageClicked(int index) {
        ArrayList<String> uriStrings = new ArrayList<>();
        for (Uri uri : imageUris)
            uriStrings.add(uri.toString());
        startActivity(new Intent(this, DisplayImagesActivity.class)
                .putExtra("uris", NoticeDatabaseUtils.encodeChannels(uriStrings)).putExtra("pos", index));
    }

    @Override
    public void onScanClicked(int index) {
    }

    static String textOrNull(EditText input) {
        String text = input.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    public void publish(View view) {
        if (prefs.getBoolean("USER_READ_ONLY", false)) {
            Toast.makeText(this, "Your account can read notices but not publish them", Toast.LENGTH_LONG).show();
            return;
        }
        if (textOrNull(titleInput) == null) {
            titleInput.setError("A notice needs a title");
            return;
        }
        if (selectedChannels.isEmpty()) {
            Toast.makeText(this, "Pick at least one channel", Toast.LENGTH_SHORT).show();
            return;
        }
        // -1 no date, 0 the date is when it starts, 1 when it ends.
        int checked = dateGroup.getCheckedRadioButtonId();
        int datePriority = checked == R.id.create_date_starts ? 0 : checked == R.id.create_date_ends ? 1 : -1;
        NoticeData notice = new NoticeData(textOrNull(titleInput), textOrNull(bodyInput), selectedChannels, null, 0,
                textOrNull(venueInput), prefs.getString("USER-ID", ""), NoticeDatabaseUtils.currentDateTime(),
                textOrNull(designationInput), prefs.getString("NAME", ""), -1, -1, ringSwitch.isChecked() ? 1 : 0, datePriority);
        String eventDateTime = NoticeDatabaseUtils.formatDateTime(eventCalendar);
        if (datePriority == 0)
            notice.startDateTime = eventDateTime;
        else if (datePriority == 1)
            notice.endDateTime = eventDateTime;

        // UploadService uploads each .webp with the .jpg beside it, then empties this folder.
        File cacheFolder = new File(getFilesDir(), "Uploads Cache");
        cacheFolder.mkdirs();
        ArrayList<String> uriStrings = new ArrayList<>();
        try {
            for (int i = 0; i < imageUris.size(); i++) {
                Bitmap bitmap;
                try (InputStream in = getContentResolver().openInputStream(imageUris.get(i))) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                String name = System.currentTimeMillis() + "_image" + (i + 1);
                File webp = new File(cacheFolder, name + ".webp");
                try (FileOutputStream out = new FileOutputStream(webp)) {
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 80, out);
                }
                try (FileOutputStream out = new FileOutputStream(new File(cacheFolder, name + ".jpg"))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                }
                uriStrings.add(Uri.fromFile(webp).toString());
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(this, "An image could not be read", Toast.LENGTH_SHORT).show();
            return;
        }
        startService(new Intent(this, UploadService.class).putStringArrayListExtra("uris-key", uriStrings)
                .putExtra("notice-data-key", notice));
        finish();
    }
}

/*
 * Shows a full-screen, zoomable gallery of the images whose URIs arrive in the uris extra,
 * starting at the pos index. displayCurrentImage decodes the current image once to learn its size,
 * then has Glide load it into the PhotoView scaled to fit within 1920 pixels. Next and previous
 * wrap around the ends of the list. A tap on or beside the photo toggles the arrows, which appear
 * only when there is more than one image. The screen starts with system bars hidden through
 * immersive flags.
 */
package com.mellezo.board;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

public class DisplayImagesActivity extends android.support.v7.app.AppCompatActivity {
    PhotoView photoView;
    ImageView nextButton;
    ImageView previousButton;
    /**
     * Kept in 0..size-1 by the wrap-around in showNextImage and showPreviousImage.
     */
    int currentPosition;
    ArrayList<Uri> imageUris;
    /**
     * Tells toggleControls whether the arrows are showing. It stays false with a single image,
     * because showControls then does nothing.
     */
    boolean controlsVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_images);
        photoView = findViewById(R.id.display_photo_view);
        Intent intent = getIntent();
        nextButton = findViewById(R.id.next_image_button);
        previousButton = findViewById(R.id.previous_image_button);
        imageUris = NoticeDatabaseUtils.parseUris(intent.getStringExtra("uris"));
        currentPosition = intent.getIntExtra("pos", 0);
        displayCurrentImage();
        // When none of the three flags is set yet, the XOR toggles switch them all on, hiding the
        // navigation and status bars.
        toggleImmersiveMode();
        showControls();
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override public void onPhotoTap(ImageView view, float x, float y) {
                toggleControls();
            }
        });
        photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
            @Override public void onOutsidePhotoTap(ImageView view) { toggleControls(); }
        });
    }

    private void toggleControls() {
        if (controlsVisible) hideControls();
        else showControls();
    }

    private void showControls() {
        // A single image has nothing to step through, so the arrows stay hidden and every tap
        // calls showControls again with no effect.
        if(imageUris.size() > 1) {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            controlsVisible = true;
        }
    }

    private void hideControls() {
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        controlsVisible = false;
    }

    public void showNextImage() {
        // Example: with 3 images, position 2 wraps to 0, and showPreviousImage sends 0 back to 2.
        if((currentPosition + 1) == imageUris.size()) {
            currentPosition = 0;
        } else {
            currentPosition++;
        }
        displayCurrentImage();
    }

    private void showPreviousImage() {
        if(currentPosition == 0) {
            currentPosition = imageUris.size() - 1;
        } else {
            currentPosition--;
        }
        displayCurrentImage();
    }

    private void displayCurrentImage() {
        try {
            // The full bitmap is decoded only to read its dimensions; Glide loads the image again
            // from the same URI.
            Bitmap img = loadBitmap(imageUris.get(currentPosition));
            int hi = img.getHeight(); int wi = img.getWidth();
            // Fit the longer side to 1920 pixels, keeping the aspect ratio
            int width = 1920; int height = 1920;
            // Example: a photo 3000 wide and 4000 tall is portrait, so width = 3000*1920/4000 =
            // 1440 and height stays 1920. A 4000x3000 photo gets 1920x1440. Integer division drops
            // any fraction.
            if(hi > wi) { width = (wi*height)/hi; }
            else { height = (hi*width)/wi; }
            RequestOptions requestOptions = new RequestOptions();
            // override makes Glide decode at this size instead of the view's measured size.
            requestOptions.override(width, height);
            Glide.with(this)
                    .applyDefaultRequestOptions(requestOptions)
                    .load(imageUris.get(currentPosition))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(photoView);
        } catch(IOException e) {
            e.printStackTrace();
            Glide.with(this)
                    .load(imageUris.get(currentPosition))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(photoView);
        }
    }

    private Bitmap loadBitmap(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        // The descriptor is closed right after decoding; the returned bitmap no longer needs it.
        parcelFileDescriptor.close();
        return bitmap;
    }

    public void nextImage(View view) {
        showNextImage();
    }

    public void previousImage(View view) {
        showPreviousImage();
    }

    public void toggleImmersiveMode() {
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        // Only the sticky flag decides the state: ORing it in leaves the value unchanged only when
        // it is already set.
        boolean immersiveModeIsOn = ((visibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == visibility);
        if (immersiveModeIsOn) {
            Log.i("", "Turning immersive mode mode off. ");
        } else {
            Log.i("", "Turning immersive mode mode on.");
        }
        // Toggle navigation hiding, fullscreen and sticky immersive flags together
        int newVisibility = visibility;

        // Each flag is toggled only on API levels that define it, so older devices change fewer
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newVisibility ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newVisibility ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newVisibility ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newVisibility);
    }

    public void goBack(View view) {
        onBackPressed();
    }

    public void rotateImage(View view) {
        // The rotation is cumulative, so four taps bring the photo back to its first orientation.
        // The image file is not changed.
        photoView.setRotationBy(90);
    }

    public void shareImage(View view) {
        Toast.makeText(this, "Share is experiencing problems",  Toast.LENGTH_SHORT).show();
    }
}

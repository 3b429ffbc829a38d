/*
 * Replacement for the photo viewer widget, which only a non-registry host serves: an ImageView
 * that tells taps on the picture from taps beside it, and turns the picture.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class PhotoView extends AppCompatImageView {
    private OnPhotoTapListener photoTapListener;
    private OnOutsidePhotoTapListener outsidePhotoTapListener;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF picture = new RectF();
                if (getDrawable() != null) {
                    picture.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
                    getImageMatrix().mapRect(picture);
                    picture.offset(getPaddingLeft(), getPaddingTop());
                }
                if (picture.contains(e.getX(), e.getY())) {
                    if (photoTapListener != null)
                        photoTapListener.onPhotoTap(PhotoView.this, (e.getX() - picture.left) / picture.width(),
                                (e.getY() - picture.top) / picture.height());
                } else if (outsidePhotoTapListener != null) {
                    outsidePhotoTapListener.onOutsidePhotoTap(PhotoView.this);
                }
                return true;
            }
        });
    }

    /**
     * Only taps are handled here, unlike PhotoView, which also pinch-zooms, drags and flings the
     * picture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsidePhotoTapListener = listener;
    }

    /**
     * Turns the whole view through View rotation, unlike PhotoView, which turns only the picture
     * inside the view through its matrix.
     */
    public void setRotationBy(float degrees) {
        setRotation((getRotation() + degrees) % 360);
    }
}

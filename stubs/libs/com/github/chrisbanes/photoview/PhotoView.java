// Stand-in for PhotoView: an ImageView that reports taps (no pinch zoom).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private float tapX;
    private float tapY;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() > 0 && getHeight() > 0) {
            tapX = event.getX() / getWidth();
            tapY = event.getY() / getHeight();
        }
        return super.onTouchEvent(event);
    }

    public void setOnPhotoTapListener(final OnPhotoTapListener listener) {
        // Here the tap listener becomes the click listener, so a later setOnClickListener replaces
        // it. PhotoView keeps the two apart.
        setOnClickListener(listener == null ? null : new View.OnClickListener() {
            public void onClick(View v) {
                listener.onPhotoTap(PhotoView.this, tapX, tapY);
            }
        });
    }
}

// Stand-in for PhotoView's OnPhotoTapListener: x and y are the tap position as fractions of the view size.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}

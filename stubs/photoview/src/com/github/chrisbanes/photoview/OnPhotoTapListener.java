// Stand-in for the PhotoView library (com.github.chrisbanes:PhotoView), which Maven Central does not serve.
// Only the members this app calls.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Told when the user taps on the photo; x and y are relative to the shown drawable (0..1 from its left/top edge).
 */
public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);
}

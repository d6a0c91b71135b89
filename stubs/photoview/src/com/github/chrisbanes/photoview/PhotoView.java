// Stand-in for the PhotoView library (com.github.chrisbanes:PhotoView), which Maven Central does not serve.
// Only the members this app calls: an ImageView that zooms and pans through a PhotoViewAttacher.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (attacher == null) {
            super.setOnClickListener(listener);
        } else {
            attacher.setOnClickListener(listener);
        }
    }

    /** Copies the user's zoom/pan (the matrix applied on top of the fit-to-view one) into matrix. */
    public void getSuppMatrix(Matrix matrix) {
        attacher.getSuppMatrix(matrix);
    }

    public boolean setSuppMatrix(Matrix matrix) {
        return attacher.setSuppMatrix(matrix);
    }

    public boolean setDisplayMatrix(Matrix finalMatrix) {
        return attacher.setSuppMatrix(finalMatrix);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }
}

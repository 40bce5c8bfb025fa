/*
 * Pinch events go through a ScaleGestureDetector into zoom, which keeps a running scale and one
 * Matrix. When the first zoom step leaves scale 1, the matrix is seeded to fit the picture
 * centered in the view and the view switches to MATRIX. Each later step scales the matrix about
 * the pinch focus by the ratio of the new scale to the old. Reaching scale 1, or getting a new
 * drawable, resets the matrix and restores the scale type seen at construction.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that zooms its picture with a two-finger pinch, around the point between the fingers,
 * from its laid-out size up to four times that. Pinching back to the laid-out size, or setting a
 * new picture, restores the layout's scale type.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector scaleDetector;
    private Matrix zoomMatrix;
    private ScaleType layoutScaleType;
    /**
     * Always between 1 and MAX_SCALE. A value of 1 means the matrix is unused and the layout's
     * scale type is in effect.
     */
    private float scale = 1f;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        zoomMatrix = new Matrix();
        layoutScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Always claims the event, so the detector also receives the later moves of the gesture;
        // the view itself does not scroll.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from the super constructor too, before init has run.
        if (zoomMatrix != null) {
            resetZoom();
        }
    }

    private void zoom(float factor, float focusX, float focusY) {
        Drawable drawable = getDrawable();
        // Without a drawable that has positive intrinsic size there is no rectangle to fit, so the
        // pinch is ignored.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // Clamps the product: at scale 3 a factor of 1.5 gives 4.5, capped to 4, and a factor of
        // 0.2 gives 0.6, raised to 1.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        if (newScale == 1f) {
            resetZoom();
            return;
        }
        // Only on the first step out of scale 1 is the matrix rebuilt from the fitted picture;
        // later steps build on the existing matrix.
        if (scale == 1f) {
            // Starts from the picture as it is shown now, fitted into the view.
            zoomMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            super.setScaleType(ScaleType.MATRIX);
        }
        // Scales by the relative change, so going from 2 to 3 applies 1.5 about the focus, keeping
        // the point under the fingers in place.
        zoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        setImageMatrix(zoomMatrix);
    }

    private void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        // Only calls setScaleType when the type actually changed, so resetting when already
        // unzoomed leaves the view as it is.
        if (getScaleType() != layoutScaleType) {
            super.setScaleType(layoutScaleType);
        }
    }
}

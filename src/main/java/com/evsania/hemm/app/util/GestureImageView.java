/*
 * Shows a picture through an image matrix. fitImage rebuilds the matrix to centre the whole
 * drawable whenever the drawable or the view size changes, and touches then alter that same
 * matrix. A ScaleGestureDetector passes pinches to ScaleListener, which scales about the pinch
 * focus within MIN_SCALE to MAX_SCALE of the fitted size. onTouchEvent moves the matrix by each
 * one-finger step. mScale and the last touch point are shared by both paths, and a refit resets
 * the matrix and mScale.
 */
package com.evsania.hemm.app.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture is fitted into the view and can then be zoomed with two fingers and
 * dragged with one.
 */
public class GestureImageView extends ImageView {

    /**
     * Bounds for mScale: 1 is the fitted size, so a pinch cannot shrink the picture below it, and
     * 5 is five times that.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    /**
     * The one matrix behind the picture; gestures only post changes onto it, so fitImage's reset
     * drops any pan or zoom.
     */
    private Matrix mMatrix;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Zoom relative to the fitted picture.
     */
    private float mScale = 1f;
    /**
     * Pointer position at the previous event, so each move pans only by the difference.
     */
    private float mLastX;
    private float mLastY;

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        // With the MATRIX scale type the view draws with the matrix given to setImageMatrix
        // instead of fitting the picture itself.
        setScaleType(ScaleType.MATRIX);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Centres the whole picture in the view at the largest size that fits, and drops any zoom.
     */
    private void fitImage() {
        // Also called from the ImageView constructor (android:src), before init has run.
        if (mMatrix == null) {
            return;
        }

        mMatrix.reset();
        mScale = 1f;

        Drawable drawable = getDrawable();
        // Without a sized drawable and a laid-out view the matrix stays the identity;
        // onSizeChanged calls back here once the view has a size.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            // Example: a 2000x1000 picture in a 1000x1000 view is scaled by 0.5 to 1000x500 and
            // moved down 250 to sit centred.
            mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }

        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below already reflects an ongoing
        // pinch.
        mScaleGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on dragging from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch or with more than one finger down, but the last point
                // is still updated below so the next drag does not jump.
                if (!mScaleGestureDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }

        // Answering true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: at mScale 4 a pinch factor of 1.5 would give 6, clamped to 5, so the matrix
            // is scaled by 5/4 = 1.25.
            float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
            float factor = newScale / mScale;
            mScale = newScale;

            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            setImageMatrix(mMatrix);
            return true;
        }
    }
}

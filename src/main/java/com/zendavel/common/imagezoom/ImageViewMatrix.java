/*
 * Photo view that zooms with a pinch and pans with one finger. It combines two matrices, and their
 * order matters. mBaseMatrix fits and centres the drawable in the padded view and is rebuilt on
 * every new drawable, layout change or fit-mode change. mSuppMatrix holds the user's zoom and pan
 * in view coordinates. applyMatrix sets base followed by supp as the image matrix. After every
 * zoom or pan, center() corrects supp so the image never leaves an empty border on an axis it
 * overfills.
 */
package com.zendavel.common.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView of the photo viewer that zooms with two fingers and pans while zoomed. The image is
 * first centred and fitted into the view (the base matrix); the zoom and pan of the user are
 * applied on top of it. getScale() is that user zoom: 1.0 when the photo is shown whole.
 */
public class ImageViewMatrix extends ImageView {
	/**
	 * Cap on the user zoom relative to the fitted image; the floor is 1.0, the fitted size.
	 */
	private static final float MAX_SCALE = 4.0f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch buffer reused by getScale to avoid an allocation on every gesture step.
	 */
	private final float[] mValues = new float[9];
	private boolean mFitToScreen = false;
	private ScaleGestureDetector mScaleDetector;
	private float mLastX, mLastY;

	public ImageViewMatrix(Context context) {
		super(context);
		init(context);
	}

	public ImageViewMatrix(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamped in [1, MAX_SCALE]: at scale 3.5 a factor of 1.5 asks for 5.25, is cut to
				// 4, and the matrix is scaled by 4/3.5 ≈ 1.143 around the fingers' focus point.
				float target = Math.max(1.0f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				mSuppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				// Scaling about the focus can push an edge inward, so the image is re-anchored
				// after every step.
				center();
				return true;
			}
		});
	}

	/**
	 * When true, a photo smaller than the view is enlarged to fill it; when false it is shown at
	 * its own size. A larger photo is always shrunk to fit.
	 */
	public void setFitToScreen(boolean fitToScreen) {
		if (fitToScreen != mFitToScreen) {
			mFitToScreen = fitToScreen;
			resetMatrix();
		}
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		// Supp only ever receives uniform scales and translations, so MSCALE_X is the zoom factor
		// itself.
		return mValues[Matrix.MSCALE_X];
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor sets an android:src before the fields here exist.
		if (mSuppMatrix != null)
			resetMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
			resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return super.onTouchEvent(event);
		// The detector sees every event first, so a pinch is tracked even while the switch below
		// handles the move.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning needs a zoom above 1 and exactly one finger not in a pinch; at scale 1 the
			// image already fits and cannot move.
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && getScale() > 1.0f) {
				mSuppMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				center();
			}
			// Updated on every move, even when nothing pans, so the first pan after a pinch does
			// not jump by the distance the fingers moved.
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			// When one of two fingers lifts, the other one becomes the reference: if the finger at
			// index 0 lifts, index 1 is kept, otherwise index 0.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(keep);
			mLastY = event.getY(keep);
			break;
		}
		}
		// Consumes every event, so the following MOVE and UP events keep coming to this view.
		return true;
	}

	// Fits the drawable into the view, centred, and drops the user zoom.
	private void resetMatrix() {
		mSuppMatrix.reset();
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Before layout, or for a drawable with no intrinsic size, the base matrix stays the
		// identity.
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			// Example: a 1080×1920 view and a 4000×3000 photo give min(0.27, 0.64) = 0.27, so the
			// photo is drawn 1080×810 and moved down by (1920 − 810) / 2 = 555.
			float scale = Math.min(viewWidth / w, viewHeight / h);
			// Without fit-to-screen a 500×400 photo in the same view would scale by 2.16, but is
			// capped at 1 and drawn at 500×400, centred at (290, 760).
			if (!mFitToScreen)
				scale = Math.min(scale, 1.0f);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - w * scale) / 2, (viewHeight - h * scale) / 2);
		}
		applyMatrix();
	}

	// Keeps the zoomed image over the view: centred on an axis where it is smaller than the view,
	// otherwise with no empty border.
	private void center() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		// The bounds are measured through base then supp, the same order applyMatrix uses, so the
		// correction matches what is drawn.
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		mSuppMatrix.postTranslate(offset(rect.left, rect.right, viewWidth), offset(rect.top, rect.bottom, viewHeight));
		applyMatrix();
	}

	private static float offset(float start, float end, float viewSize) {
		float size = end - start;
		// Smaller than the view: centre it. For a 1080 view and an image from −100 to 900 (size
		// 1000), it moves by 40 + 100 = 140, to 40..1040.
		if (size <= viewSize)
			return (viewSize - size) / 2 - start;
		// Larger than the view: close a gap on the left or top (start 200 moves by −200), or on
		// the right or bottom (end 900 in a 1080 view moves by 180); otherwise leave it.
		if (start > 0)
			return -start;
		if (end < viewSize)
			return viewSize - end;
		return 0;
	}

	private void applyMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}
}

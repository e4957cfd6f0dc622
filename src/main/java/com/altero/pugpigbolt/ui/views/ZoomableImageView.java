package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;

/**
 * Image view that fits its image and lets the user pinch, double-tap and pan to zoom up to
 * maxScale times the fitted size. Scale and translation map image pixels to view pixels.
 */
public class ZoomableImageView extends AppCompatImageView {
    public float maxScale = 4;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private float fitScale = 1;
    private volatile float scale = 1;
    private volatile float translateX = 0;
    private volatile float translateY = 0;
    private boolean isZoomed = false;
    private boolean isChanging = false;

    private IRunnableWith<Boolean> onZoomChanged;
    private IRunnableWith<PointF> onTapped;
    private IRunnableWith2<Integer, Integer> onScrollChanged;
    private Runnable onChangeStart;
    private Runnable onChangeEnd;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                changeStarted();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                changeStarted();
                if (isZoomed) {
                    translateBy(-distanceX, -distanceY);
                }
                if (onScrollChanged != null) {
                    onScrollChanged.run(Math.round(-distanceX), Math.round(-distanceY));
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Drawable drawable = getDrawable();
                if (onTapped != null && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    float x = (e.getX() - translateX) / (drawable.getIntrinsicWidth() * scale);
                    float y = (e.getY() - translateY) / (drawable.getIntrinsicHeight() * scale);
                    if (x >= 0 && x <= 1 && y >= 0 && y <= 1) {
                        onTapped.run(new PointF(x, y));
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                changeStarted();
                zoomTo(isZoomed ? fitScale : fitScale * Math.min(2.5f, maxScale), e.getX(), e.getY());
                changeEnded();
                return true;
            }
        });
    }

    public void setOnZoomChanged(IRunnableWith<Boolean> listener) {
        onZoomChanged = listener;
    }

    public void setOnTapped(IRunnableWith<PointF> listener) {
        onTapped = listener;
    }

    public void setOnScrollChanged(IRunnableWith2<Integer, Integer> listener) {
        onScrollChanged = listener;
    }

    public void setOnChangeStart(Runnable listener) {
        onChangeStart = listener;
    }

    public void setOnChangeEnd(Runnable listener) {
        onChangeEnd = listener;
    }

    public float currentScale() {
        return scale;
    }

    public PointF currentTranslation() {
        return new PointF(translateX, translateY);
    }

    /**
     * A point given as fractions of the image, in pixels of the parent's coordinate space.
     */
    public Point normalizedToPixels(float nx, float ny) {
        Drawable drawable = getDrawable();
        float width = drawable != null ? drawable.getIntrinsicWidth() : 0;
        float height = drawable != null ? drawable.getIntrinsicHeight() : 0;
        return new Point(Math.round(getLeft() + translateX + nx * width * scale),
                Math.round(getTop() + translateY + ny * height * scale));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetToFit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetToFit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // While zoomed or pinching the image keeps the gesture; otherwise a pager may take swipes.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(isZoomed || event.getPointerCount() > 1);
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            changeEnded();
        }
        return true;
    }

    private void changeStarted() {
        if (!isChanging) {
            isChanging = true;
            if (onChangeStart != null) {
                onChangeStart.run();
            }
        }
    }

    private void changeEnded() {
        if (isChanging) {
            isChanging = false;
            if (onChangeEnd != null) {
                onChangeEnd.run();
            }
        }
    }

    private void resetToFit() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        fitScale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
        scale = fitScale;
        translateX = 0;
        translateY = 0;
        applyMatrix();
        isZoomed = false;
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        newScale = Math.max(fitScale, Math.min(newScale, fitScale * maxScale));
        float factor = newScale / scale;
        translateX = focusX - (focusX - translateX) * factor;
        translateY = focusY - (focusY - translateY) * factor;
        scale = newScale;
        applyMatrix();
        isZoomed = scale > fitScale * 1.01f;
        if (onZoomChanged != null) {
            onZoomChanged.run(isZoomed);
        }
    }

    private void translateBy(float dx, float dy) {
        translateX += dx;
        translateY += dy;
        applyMatrix();
    }

    /**
     * Keeps the image covering the view where it is larger than the view, and centred where it is
     * smaller, then shows it.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth() * scale;
        float imageHeight = drawable.getIntrinsicHeight() * scale;
        translateX = clamp(translateX, imageWidth, getWidth());
        translateY = clamp(translateY, imageHeight, getHeight());

        matrix.setScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        setImageMatrix(matrix);
    }

    private static float clamp(float translate, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2;
        }
        return Math.max(viewSize - imageSize, Math.min(0, translate));
    }
}

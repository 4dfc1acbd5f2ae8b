/*
 * A relative layout that draws a drawable over the edges of the window covered by system insets.
 * The constructors pull the drawable from the ScrimInsetsFrameLayout attributes through
 * initAttributes. fitSystemWindows saves the insets, enables drawing only when there is a drawable
 * and schedules a redraw on the next animation frame. draw then covers the top, bottom, left and
 * right inset strips above the children. The drawable's callback is set to this view while it is
 * attached and cleared on detach.
 */
package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A ViewGroup which draws a scrim over any {@link WindowInsets} (eg. status bar, navigation bar) which are set on it
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    public interface OnInsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * This reads the ScrimInsetsFrameLayout styleable, whose insetForeground is the scrim drawable.
     * Drawing stays off until insets arrive. If a is null, scrim stays null.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim= a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied so later edits to the passed Rect do not reach the stored one.
        // Returning true marks them as consumed.
        this.insets= new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Example: width 1440, height 2560 and insets top 84, bottom 0, left 0, right 168
        // (landscape navigation) give a top strip of (0,0,1440,84) and a right strip of
        // (1272,84,1440,2560). The bottom and left strips are empty.
        final int width= getWidth();
        final int height= getHeight();
        if (insets != null && scrim != null) {
            final int sc= canvas.save();
            // The canvas is moved by the scroll offset so the strips line up with the visible
            // window edges and not with the scrolled content.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, height-insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // The side strips cover only the band between the top and bottom insets, so the corner
            // areas are drawn just once.
            scrimBounds.set(0, insets.top, insets.left, height-insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(width-insets.right, insets.top, width, height-insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets an animated or state-changing drawable trigger redraws of this
            // view. onDetachedFromWindow removes it so the drawable holds no reference to a
            // detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback= callback;
    }

    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for every strip to avoid allocating during draw.
     */
    private Rect scrimBounds= new Rect();
    /**
     * Held after setOnInsetsCallback; the interface declares no methods to call.
     */
    private OnInsetsCallback insetsCallback;
}

/*
 * Releases its adapter whenever the list is detached from its window, using the same constructors
 * as RecyclerView.
 */
package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs,
                                 int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Runs after the superclass has detached; with true, the current item views are removed
        // and recycled as the adapter is dropped.
        swapAdapter(null, true);
    }
}

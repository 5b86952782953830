/*
 * RecyclerView that drops its adapter whenever it is detached from a window.
 */
package com.talrero.btsofflinemusic2020;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the current child views, so after reattaching
        // nothing shows until an adapter is set again.
        swapAdapter(null, true);
    }
}

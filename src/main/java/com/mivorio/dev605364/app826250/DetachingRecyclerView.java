/*
 * A RecyclerView that drops its adapter whenever it is detached from the window, so the adapter is
 * no longer referenced while the view is off screen.
 */
package com.mivorio.dev605364.app826250;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the existing item views; if the view is reattached it
        // shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }

}
